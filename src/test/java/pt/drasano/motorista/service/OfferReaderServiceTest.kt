/*
 * Robolectric tests for the service that reads offer screens from accessibility events. Each test
 * builds and creates one service. `show` stands in a fake window whose root has one child node per
 * text and sends the service a content-changed event from a package. The tests then check three
 * outputs: the views the service added to its window manager, the text the last text-to-speech
 * instance spoke, and what `OfferStore` kept. They cover deduplication of a screen that stays up,
 * ignoring screens without a valid session, and the diagnostic log.
 */
package pt.drasano.motorista.service

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import pt.drasano.motorista.context
import pt.drasano.motorista.data.OfferStore
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.loggedIn
import pt.drasano.motorista.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class OfferReaderServiceTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own created service; `stop`
     * destroys it afterwards.
     */
    private val controller = Robolectric.buildService(OfferReaderService::class.java).create()
    private val service = controller.get()
    /**
     * The sample offer is turned into an array so it can be spread into the vararg of `show`.
     */
    private val offerScreen = MainActivity.SAMPLE_OFFER.toTypedArray()

    /** An event of [pkg] whose window shows [texts], as Android hands it to the service. */
    private fun show(vararg texts: String, pkg: String = "com.ubercab.driver") {
        // The root is a flat tree: every text is a direct child node, in the order given.
        val root = AccessibilityNodeInfo.obtain()
        texts.forEach { t -> shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = t }) }
        // The event carries no nodes itself, so the service must find the texts through the root
        // of the active window set here.
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            .apply { packageName = pkg })
    }

    @After
    fun stop() {
        controller.destroy()
    }

    /**
     * The views the service added to its window manager; the offer alert is expected to be one of
     * them.
     */
    private fun alerts(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    /**
     * `spoken` expects that a text-to-speech instance was already created; the session test checks
     * for null itself instead.
     */
    private fun spoken(): List<String> =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun anOfferOnTheUberScreenGivesTheAlertTheVoiceAndTheHistory() {
        // A session is needed first, since the service analyses nothing without one.
        loggedIn()
        show(*offerScreen)
        // `single` fails unless exactly one view was added; the alert's child `TextView`s are read
        // in order, one line each.
        val lines = (alerts().single() as ViewGroup).let { a -> (0 until a.childCount).map { (a.getChildAt(it) as TextView).text } }
        assertEquals(listOf("✓ Compensa", "40 €/h · 1,51 €/km", "Líquido 12,12 € · 18 min · 8,0 km",
            "Uber · UberX · 12,40 €"), lines)
        assertEquals(listOf("Compensa. 40 euros por hora."), spoken())
        val recent = OfferStore(context).recent().single()
        assertEquals("40 €/h · 1,51 €/km", recent.headline)
        // One offer is waiting to be synced.
        assertEquals(1, OfferStore(context).pendingCount())
    }

    @Test
    fun anOfferStillOnScreenIsAnnouncedOnce() {
        loggedIn()
        show(*offerScreen)
        // The same texts shown again count as the same offer: there is no second announcement or
        // record.
        show(*offerScreen)
        assertEquals(1, spoken().size)
        assertEquals(1, OfferStore(context).recent().size)
        // A screen without an offer in between lets the same offer count as new when it reappears,
        // so the history grows to 2.
        show("Sem pedidos de momento")
        show(*offerScreen)
        assertEquals(2, OfferStore(context).recent().size)
    }

    @Test
    fun nothingIsAnalysedWithoutASessionOrPastTheOfflineGrace() {
        // This screen comes before any session exists and must leave no trace.
        show(*offerScreen)
        val settings = loggedIn()
        // The last server contact is set 73 hours back, which this test expects to be past the
        // offline grace.
        settings.prefs.edit().putLong(Settings.K_LAST_SERVER_OK,
            System.currentTimeMillis() - 73 * 3600 * 1000L).commit()
        show(*offerScreen)
        assertTrue(alerts().isEmpty())
        assertTrue(OfferStore(context).recent().isEmpty())
        // `?.let` covers the case where no text-to-speech instance was ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText })
    }

    @Test
    fun aScreenWithoutAnOfferIsLoggedInDiagnosticMode() {
        loggedIn().prefs.edit().putBoolean(Settings.K_DIAGNOSTIC, true).commit()
        show("Está online", "A procurar viagens")
        // The diagnostic log is a plain file in `filesDir`. It holds the package, each screen text
        // indented by two spaces and a bar, and the verdict.
        val log = File(context.filesDir, "diagnostico.txt").readText()
        assertTrue(log, log.contains("com.ubercab.driver") && log.contains("  | A procurar viagens") &&
            log.contains("=> sem oferta"))
    }
}
