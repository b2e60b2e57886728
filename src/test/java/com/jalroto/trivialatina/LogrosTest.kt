/*
 * Tests the achievements screen and LogrosManager with the application context. Progress is
 * written through one manager and read back through a new LogrosManager or a newly opened
 * LogrosActivity, which is how persistence is checked. The screen's filter buttons rebuild
 * containerLogros; the tests read the names shown and check which achievements move on each type
 * of update, unlock capping, the unlock date and toast, and reset.
 */
package com.jalroto.trivialatina

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogrosTest {

    private val contexto = RuntimeEnvironment.getApplication()

    private fun nombresMostrados(activity: LogrosActivity, filtro: Int): List<String> {
        activity.findViewById<Button>(filtro).performClick()
        val contenedor = activity.findViewById<LinearLayout>(R.id.containerLogros)
        // Achievement rows carry tvNombreLogro; the empty-list message is a plain TextView, hence
        // the fallback cast.
        return (0 until contenedor.childCount).map {
            val item = contenedor.getChildAt(it)
            (item.findViewById<TextView>(R.id.tvNombreLogro) ?: item as TextView).text.toString()
        }
    }

    @Test
    fun losFiltrosMuestranLosLogrosQueCorresponden() {
        var logros = abrir(LogrosActivity::class.java)
        assertEquals(8, nombresMostrados(logros, R.id.btnTodos).size)
        assertEquals(listOf("Aún no has desbloqueado logros"), nombresMostrados(logros, R.id.btnDesbloqueados))

        val manager = LogrosManager(contexto)
        manager.actualizarProgreso(Logro.TipoLogro.CATEGORIA_COMPLETADA, categoria = "Historia")
        // Four countries explored unlocks nothing here; it only feeds the Embajador Latino color
        // check.
        manager.actualizarProgreso(Logro.TipoLogro.PAIS_EXPLORADO, 4)

        // Reopened so the screen reads the state the manager just saved.
        logros = abrir(LogrosActivity::class.java)
        assertEquals(listOf("Conocedor de Historia"), nombresMostrados(logros, R.id.btnDesbloqueados))
        val enProgreso = nombresMostrados(logros, R.id.btnProgreso)
        // Seven is eight minus the one unlocked.
        assertEquals(7, enProgreso.size)
        assertFalse("Conocedor de Historia" in enProgreso)
        val contenedor = logros.findViewById<LinearLayout>(R.id.containerLogros)
        val embajador = (0 until contenedor.childCount).map { contenedor.getChildAt(it).findViewById<TextView>(R.id.tvNombreLogro) }
            .single { it.text == "Embajador Latino" }
        // After four countries explored, this still-locked row's name is colored boton_naranja.
        assertEquals(contexto.getColor(R.color.boton_naranja), embajador.currentTextColor)
    }

    @Test
    fun elProgresoSigueLasReglasDeCadaLogro() {
        val manager = LogrosManager(contexto)
        // Looks each achievement up anew in the manager's current list on every call.
        fun logro(id: Int) = manager.obtenerLogros().single { it.id == id }

        // Solo avanzan los logros del tipo actualizado
        manager.actualizarProgreso(Logro.TipoLogro.PREGUNTAS_CORRECTAS, 14)
        assertEquals(14, logro(2).progresoActual)
        // Ids 2 and 4 both moved to 14 while id 1 did not, so only achievements of the updated
        // type advance.
        assertEquals(14, logro(4).progresoActual)
        assertEquals(0, logro(1).progresoActual)
        assertFalse(logro(2).desbloqueado)
        // estaCerca compares progress*4 with meta*3: for id 2 (meta 15) 56 ≥ 45 holds, while for
        // id 4 it fails, so id 4's meta is above 18.
        assertTrue(logro(2).estaCerca())
        assertFalse(logro(4).estaCerca())

        // Un logro de categoría solo avanza con la suya
        manager.actualizarProgreso(Logro.TipoLogro.CATEGORIA_COMPLETADA, categoria = "Geografía")
        assertFalse(logro(7).desbloqueado)
        assertEquals(0, logro(1).progresoActual)

        // Se desbloquea al llegar a la meta, con la fecha de hoy, y el progreso no pasa de la meta
        manager.actualizarProgreso(Logro.TipoLogro.PREGUNTAS_CORRECTAS, 3)
        assertTrue(logro(2).desbloqueado)
        // 14 + 3 = 17 passes the meta of 15, is capped at 15, and unlocks the achievement.
        assertEquals(15, logro(2).progresoActual)
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()), logro(2).fechaDesbloqueo)
        // estaCerca is always false once unlocked.
        assertFalse(logro(2).estaCerca())
        assertEquals("🎉 ¡Logro desbloqueado: Rey de la Salsa!", ultimoToast())
        manager.actualizarProgreso(Logro.TipoLogro.PREGUNTAS_CORRECTAS, 5)
        // Further correct answers do not raise an unlocked achievement's progress past its meta.
        assertEquals(15, logro(2).progresoActual)
        // A new manager reads id 8 at 20 from storage.
        assertEquals(20, LogrosManager(contexto).obtenerLogros().single { it.id == 8 }.progresoActual)

        // Se guarda en LogrosPrefs y se recupera con un nuevo LogrosManager
        val recargado = LogrosManager(contexto).obtenerLogrosDesbloqueados().map { it.id }
        assertEquals(listOf(2, 8), recargado)

        manager.reiniciarProgreso()
        val reiniciado = LogrosManager(contexto)
        assertTrue(reiniciado.obtenerLogrosDesbloqueados().isEmpty())
        // After the reset a new manager sees no unlocks, zero progress and no dates.
        assertTrue(reiniciado.obtenerLogros().all { it.progresoActual == 0 && it.fechaDesbloqueo == null })
    }
}
