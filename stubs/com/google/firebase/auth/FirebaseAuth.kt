// Stand-in for Firebase Authentication (a sign-in service no registry here serves), with only the members
// Trivia Latina calls. Accounts live in memory; results are real Tasks from play-services-tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    private val accounts = mutableMapOf<String, FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = accounts[email]
        if (user == null || user.password != password) {
            return Tasks.forException(FirebaseAuthException("El email o la contraseña no son correctos"))
        }
        return signIn(user)
    }

    /**
     * Any password length is accepted here, whereas Firebase rejects passwords shorter than six
     * characters with a weak-password error.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email in accounts) {
            return Tasks.forException(FirebaseAuthException("El email ya está registrado"))
        }
        val user = FirebaseUser(this, email, password)
        accounts[email] = user
        return signIn(user)
    }

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(this, null, null))

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    internal fun remove(user: FirebaseUser) {
        user.email?.let { accounts.remove(it) }
        if (currentUser == user) signOut()
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val email: String?,
    internal var password: String?
) {
    val uid: String = UUID.randomUUID().toString()
    val isAnonymous: Boolean get() = email == null
    /**
     * This is fixed at false, whereas in Firebase it reflects the account's verification state on
     * the server.
     */
    val isEmailVerified: Boolean = false

    /**
     * Nothing is sent and the task succeeds at once, whereas Firebase emails a verification link.
     */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult(null)

    fun reauthenticate(credential: AuthCredential): Task<Void> =
        if (credential.email == email && credential.password == password) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthException("La contraseña no es correcta"))

    fun updatePassword(password: String): Task<Void> {
        this.password = password
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        auth.remove(this)
        return Tasks.forResult(null)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    fun getCredential(email: String, password: String) = AuthCredential(email, password)
}

class FirebaseAuthException(message: String) : Exception(message)
