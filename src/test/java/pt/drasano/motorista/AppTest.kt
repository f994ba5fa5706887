package pt.drasano.motorista

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.drasano.motorista.core.Calculator
import pt.drasano.motorista.core.CostConfig
import pt.drasano.motorista.core.OfferData
import pt.drasano.motorista.core.Platform
import pt.drasano.motorista.data.OfferStore
import pt.drasano.motorista.data.Settings

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun theStartEndsASessionOfAnotherServerWithItsNotice() {
        loggedIn(server = "https://antigo.example")
        val offer = OfferData(Platform.UBER, 9.0, 1.0, 1.0, 9.0, 5.0)
        OfferStore(context).add(offer, Calculator.calculate(CostConfig(), 16.0, offer), "", "", queueForSync = true)
        (context as App).onCreate()
        val settings = Settings(context)
        assertFalse(settings.isLoggedIn)
        assertTrue(settings.sessionEndedMessage!!.startsWith("A DrasaNo passou a ter contas próprias"))
        assertNull(settings.storedServerUrl)
        assertEquals(0, OfferStore(context).pendingCount())
    }
}
