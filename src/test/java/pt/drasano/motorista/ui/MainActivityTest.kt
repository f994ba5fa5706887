/*
 * Robolectric tests of the main screen. They cover account creation, logout, the account dialog,
 * the recent offers list, the menu, login deep links and the sample-offer test button. Screens
 * opened with `open`, and services the tests build, register a cleanup in `ends`, which runs after
 * each test. Clicks idle the main looper so that work posted by a click has run before the
 * asserts.
 */
package pt.drasano.motorista.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings.Secure
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.checkbox.MaterialCheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import pt.drasano.motorista.FleetStub
import pt.drasano.motorista.R
import pt.drasano.motorista.context
import pt.drasano.motorista.core.Calculator
import pt.drasano.motorista.core.CostConfig
import pt.drasano.motorista.core.OfferData
import pt.drasano.motorista.core.Platform
import pt.drasano.motorista.data.OfferStore
import pt.drasano.motorista.loggedIn
import pt.drasano.motorista.service.OfferReaderService
import pt.drasano.motorista.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Screens and readers are ended after each test: AccountSync and the reader outlive it. */
    private val ends = mutableListOf<() -> Unit>()

    @After
    fun end() = ends.forEach { it() }

    /**
     * `setup` drives the activity to visible with an optional launch intent, and its destroy is
     * queued for the end of the test.
     */
    private fun open(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { ends += { it.destroy() } }.get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The dialog filled in is always the latest one shown. The consent box is ticked before the
     * positive button is pressed. The dialog is returned so callers can check whether it is still
     * showing.
     */
    private fun accountDialog(name: String, email: String, password: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_name)!!.setText(name)
        dialog.findViewById<EditText>(R.id.input_email)!!.setText(email)
        dialog.findViewById<EditText>(R.id.input_password)!!.setText(password)
        dialog.findViewById<MaterialCheckBox>(R.id.check_consent)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun creatingAnAccountShowsTheDriverAndTheCosts() {
        // The stub is used inside `use`, so it is closed when the block ends, even if an assert
        // fails.
        FleetStub().use {
            val activity = open()
            assertEquals("Sem sessão", activity.text(R.id.account_title))
            activity.click(R.id.btn_signup)
            accountDialog("Ana", "ana@exemplo.pt", "segredo123")
            // The account is created asynchronously, so the test waits for the new title and the
            // stats card instead of asserting at once.
            waitFor { activity.text(R.id.account_title) == "Ana" && activity.shown(R.id.stats_card) }
            assertEquals("ana@exemplo.pt", activity.text(R.id.account_detail))
            assertTrue(activity.shown(R.id.costs_card))
            // The costs summary shows the consumption of 16.0 with a decimal comma.
            assertTrue(activity.text(R.id.config_summary).contains("16,0 kWh/100 km"))
            // With no offers yet, the rates are shown as dashes and the share as 0%.
            assertEquals("0 ofertas, 0% compensam · — €/h · — €/km", activity.text(R.id.stats_text))
            activity.click(R.id.btn_costs)
            assertEquals(CostsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun logoutReturnsToNoSession() {
        loggedIn()
        val activity = open()
        assertTrue(activity.shown(R.id.costs_card))
        activity.click(R.id.btn_logout)
        assertEquals("Sem sessão", activity.text(R.id.account_title))
        // After logout the costs card hides and the login button shows again.
        assertTrue(!activity.shown(R.id.costs_card) && activity.shown(R.id.btn_login))
    }

    @Test
    fun theDialogRefusesAnEmptyEmail() {
        val activity = open()
        activity.click(R.id.btn_signup)
        // An empty email is refused with a toast, and the positive button leaves the dialog open.
        val dialog = accountDialog("Ana", "", "segredo123")
        assertEquals("Escreva o seu email.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun recentOffersAreListed() {
        val offer = OfferData(Platform.UBER, 12.4, 4.0, 1.8, 14.0, 6.2)
        // The offer is stored directly, with a result from the default `CostConfig` and a
        // consumption of 16.0, and it is kept out of the sync queue.
        OfferStore(context).add(offer, Calculator.calculate(CostConfig(), 16.0, offer),
            "40 €/h · 1,51 €/km", "Líquido 12,12 €", queueForSync = false)
        val activity = open()
        val list = activity.findViewById<LinearLayout>(R.id.recent_list)
        // A row begins with the verdict and the headline, then the detail line after a newline.
        assertTrue((list.getChildAt(0) as TextView).text.startsWith("✓ Compensa · 40 €/h · 1,51 €/km\nLíquido 12,12 €"))
        assertTrue(!activity.shown(R.id.recent_empty))
    }

    @Test
    fun theMenuOpensTheSettings() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theLoginLinkOpensTheDialogToLogIn() {
        open(Intent(Intent.ACTION_VIEW, Uri.parse("drasano://login?server=https://frota.example")))
        // The dialog appears only after the main looper runs the work posted while the intent is
        // handled.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // A login link opens the dialog in its log-in form, not the sign-up one.
        assertEquals("Entrar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun theTestButtonRunsTheReaderOnASampleOffer() {
        loggedIn()
        open().click(R.id.btn_test)
        // With no offer reader enabled, the button only asks for it to be turned on.
        assertEquals("Ligue primeiro o leitor de ofertas.", ShadowToast.getTextOfLatestToast())

        // The service is listed as enabled in secure settings and is created as well. The activity
        // is opened only afterwards, so its status reflects both.
        Secure.putString(context.contentResolver, Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "pt.drasano.motorista/.service.OfferReaderService")
        val service = Robolectric.buildService(OfferReaderService::class.java).create().also { ends += { it.destroy() } }.get()
        val activity = open()
        assertEquals("Leitor de ofertas ligado.", activity.text(R.id.service_status))
        activity.click(R.id.btn_test)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // Exactly one accessibility overlay must be added for the sample offer.
        assertEquals(1, wm.views.count {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        })
        assertEquals("Compensa: 40 €/h · 1,51 €/km", ShadowToast.getTextOfLatestToast())
        // The sample run shows an alert and a toast but adds nothing to the history.
        assertTrue(OfferStore(context).recent().isEmpty())
    }
}
