package com.jalroto.trivialatina

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.jalroto.trivialatina.network.RetrofitClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The quiz server's replacement: serves stubs/quiz-server, 404 for anything else; RetrofitClient points at it. */
fun servidorQuiz(carpeta: File = File("stubs/quiz-server")) = MockWebServer().apply {
    // Maps the request path to a file under carpeta, dropping the query:
    // /trivialatina/preguntas.json?x=1 reads carpeta/trivialatina/preguntas.json.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val archivo = File(carpeta, request.path!!.substringBefore('?'))
            return if (archivo.isFile) MockResponse().setBody(archivo.readText()) else MockResponse().setResponseCode(404)
        }
    }
    start()
    // Set after start() because url() needs the bound port. Each new server redirects all later
    // requests.
    RetrofitClient.BASE_URL = url("/").toString()
}

/** Starts the app as the launcher's intent does. */
fun abrirLanzador(): Activity {
    val contexto = RuntimeEnvironment.getApplication()
    // Throws if the manifest declares no launcher activity.
    val intent = contexto.packageManager.getLaunchIntentForPackage(contexto.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val clase = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(clase, intent).setup().get()
}

/** Starts the activity that [anterior] asked for, as the system would. */
fun <T : Activity> abrir(anterior: Activity, clase: Class<T>): T = controlar(anterior, clase).get()

/** As [abrir], keeping the controller that closes the activity as the system would. */
fun <T : Activity> controlar(anterior: Activity, clase: Class<T>): ActivityController<T> {
    // Consumes the started intent, so successive calls follow the screens in order. On a mismatch
    // it fails, naming both classes.
    val intent = shadowOf(anterior).nextStartedActivity
    check(intent?.component?.className == clase.name) { "se esperaba ${clase.simpleName}, se abrió ${intent?.component?.className}" }
    return Robolectric.buildActivity(clase, intent).setup()
}

fun <T : Activity> abrir(clase: Class<T>, intent: Intent = Intent()): T = controlar(clase, intent).get()

/**
 * setClassName targets clase while keeping any extras already on the given intent.
 */
fun <T : Activity> controlar(clase: Class<T>, intent: Intent = Intent()): ActivityController<T> =
    Robolectric.buildActivity(clase, intent.setClassName("com.jalroto.trivialatina", clase.name)).setup()

/** Runs the main looper until [listo] holds, letting the quiz server answer; the clock stays still. */
fun esperarHasta(listo: () -> Boolean) {
    // Up to 250 tries with 20 ms waits, about 5 s in all, before failing.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (listo()) return
        Thread.sleep(20)
    }
    error("la condición no se cumplió a tiempo")
}

/**
 * Moves the main looper's clock forward by ms and runs whatever falls due, such as timers and
 * delayed posts.
 */
fun pasar(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

fun ultimoToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Registers and signs in a new account, as the sign-in service does. */
fun iniciarSesionNueva(email: String = "jugador${System.nanoTime()}@trivia.test", password: String = "secreto1") =
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).result.user!!

/** The texts a screen shows, in order: each visible TextView's text (an empty EditText's hint). */
fun textos(vista: View): List<String> = when {
    vista.visibility != View.VISIBLE -> emptyList()
    // Checked before TextView because an EditText is also a TextView. The brackets set a hint
    // apart from typed text.
    vista is EditText && vista.text.isEmpty() -> listOf("[${vista.hint}]")
    vista is TextView -> listOf(vista.text.toString())
    vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}

fun textos(activity: Activity) = textos(activity.window.decorView)

fun escribir(activity: Activity, id: Int, texto: String) = activity.findViewById<EditText>(id).setText(texto)

fun pulsar(activity: Activity, id: Int) {
    activity.findViewById<View>(id).performClick()
    // Runs pending main-looper work so that the click's toasts, dialogs and started activities can
    // be seen on return.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The dialog on screen: fills its fields, then presses [boton] (DialogInterface.BUTTON_POSITIVE …). */
fun responderDialogo(boton: Int, vararg campos: Pair<Int, String>) {
    // Throws a cast error if the latest dialog is not an androidx AlertDialog.
    val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
    campos.forEach { (id, texto) -> dialogo.findViewById<EditText>(id)!!.setText(texto) }
    dialogo.getButton(boton).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
