// Stand-in for Cloud Firestore (the sign-in service's database, which no registry here serves), with only the
// members Trivia Latina calls. Documents live in memory; results are real Tasks from play-services-tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val documents = mutableMapOf<String, MutableMap<String, Any>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun set(data: Map<String, Any>): Task<Void> {
        db.documents[path] = data.toMutableMap()
        return Tasks.forResult(null)
    }

    fun update(data: Map<String, Any>): Task<Void> {
        val document = db.documents[path]
            ?: return Tasks.forException(FirebaseFirestoreException("No existe el documento: $path"))
        document.putAll(data)
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        db.documents.remove(path)
        return Tasks.forResult(null)
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)
