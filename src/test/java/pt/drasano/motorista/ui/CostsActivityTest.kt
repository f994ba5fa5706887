/*
 * Robolectric tests for the costs form. Each test first sets up a session, which also gives back
 * the `Settings` to check. It then opens `CostsActivity`, types into fields found by their hint
 * and presses save. Valid input is stored as a pending change and closes the screen. Invalid input
 * shows an error and leaves both the settings and the screen as they were.
 */
package pt.drasano.motorista.ui

import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pt.drasano.motorista.R
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.loggedIn

@RunWith(RobolectricTestRunner::class)
class CostsActivityTest {
    private lateinit var settings: Settings
    private lateinit var activity: CostsActivity

    @Before
    fun open() {
        settings = loggedIn()
        activity = Robolectric.setupActivity(CostsActivity::class.java)
    }

    /**
     * Only the direct `TextInputLayout` children of the form are searched, matched by their hint;
     * `first` throws if no field has that label.
     */
    private fun field(label: String): TextInputLayout {
        val form = activity.findViewById<LinearLayout>(R.id.form)
        return (0 until form.childCount).map { form.getChildAt(it) }
            .filterIsInstance<TextInputLayout>().first { it.hint == label }
    }

    private fun save() = activity.findViewById<android.view.View>(R.id.btn_save).performClick()

    @Test
    fun saveKeepsValidValuesAsAPendingChange() {
        // The comma decimal "18,5" must be read as 18.5.
        field("Consumo real").editText!!.setText("18,5")
        field("Meta por hora").editText!!.setText("20")
        save()
        assertEquals(18.5, settings.consumption(), 0.0)
        assertEquals(20.0, settings.costConfig()!!.goalPerHour, 0.0)
        // Saving does not count as sent: the change stays marked as pending.
        assertTrue(settings.configPending)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveRefusesAFieldWithoutANumber() {
        // Text that is not a number gets an error on its own field and a general toast.
        field("Preço médio da energia").editText!!.setText("abc")
        save()
        assertEquals("Escreva um número", field("Preço médio da energia").error)
        assertEquals("Há campos sem um número válido.", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.configPending)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun saveRefusesAValueOutOfRange() {
        // 70 is above the upper limit of 60 named in the message, so nothing is saved.
        field("Consumo real").editText!!.setText("70")
        save()
        assertEquals("Consumo: entre 5 e 60.", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.configPending)
        assertFalse(activity.isFinishing)
    }
}
