package pt.drasano.motorista.net

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.drasano.motorista.App
import pt.drasano.motorista.FleetStub
import pt.drasano.motorista.context
import pt.drasano.motorista.core.Access
import pt.drasano.motorista.core.CalcResult
import pt.drasano.motorista.core.CostConfig
import pt.drasano.motorista.core.OfferData
import pt.drasano.motorista.core.Platform
import pt.drasano.motorista.core.Vehicle
import pt.drasano.motorista.core.Verdict
import pt.drasano.motorista.data.OfferStore
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.waitFor

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    private var stub = FleetStub("--support", "apoio@frota.example", "--app-version", "5:0.5.0")
    private val settings get() = Settings(context)
    private val store get() = OfferStore(context)

    @After
    fun stop() = stub.close()

    private fun signup(email: String = "ana@exemplo.pt") {
        var result: Result<String>? = null
        AccountSync.signup(context, settings.serverUrl, "Ana", email, "segredo123") { result = it }
        waitFor { result != null && settings.lastStatsFetch > 0 || settings.blocked }
        assertEquals("Ana", result!!.getOrThrow())
    }

    private fun queueOffers(n: Int) = repeat(n) {
        val offer = OfferData(Platform.BOLT, 10.0, 5.0, 2.0, 25.0, 8.0)
        val result = CalcResult(10.0, 30.0, 10.0, 10.0, 0.3, 9.7, 19.4, 0.97, 0.0, Verdict.GO)
        store.add(offer, result, "19 €/h", "", queueForSync = true)
    }

    @Test
    fun signupStoresTheSessionTheConfigAndTheServerInfoThatOutliveARestart() {
        signup()
        (context as App).onCreate()
        assertTrue(settings.isLoggedIn)
        assertEquals("ana@exemplo.pt", settings.email)
        assertEquals(stub.url, settings.storedServerUrl)
        assertEquals(CostConfig(), settings.costConfig())
        assertEquals("apoio@frota.example", settings.supportEmail)
        assertEquals("0.5.0", settings.newerAppVersion(4))
        assertEquals(Access.OK, settings.access())
    }

    @Test
    fun loginNeedsTheRightPasswordThenStoresTheSessionAndTheConfig() {
        Api(stub.url).signup("Ana", "ana@exemplo.pt", "segredo123", "Outro telemóvel")
        var result: Result<String>? = null
        AccountSync.login(context, settings.serverUrl, "ana@exemplo.pt", "errada") { result = it }
        waitFor { result != null }
        assertEquals(401, (result!!.exceptionOrNull() as ApiException).status)
        assertFalse(settings.isLoggedIn)
        result = null
        AccountSync.login(context, settings.serverUrl, "ana@exemplo.pt", "segredo123") { result = it }
        waitFor { result != null }
        assertEquals("Ana", result!!.getOrThrow())
        assertEquals(CostConfig(), settings.costConfig())
    }

    @Test
    fun syncSendsThePendingConfigThenTheOffersInBatchesThenFetchesTheStats() {
        signup()
        settings.saveLocalConfig(CostConfig(goalPerHour = 22.0), Vehicle("MG4", 17.0))
        queueOffers(450)
        AccountSync.syncSoon(context, forceConfig = true)
        waitFor { store.pendingCount() == 0 && !settings.configPending && settings.stats()?.offers == 450 }
        val server = Api(stub.url, settings.token).config()
        assertEquals(22.0, server.getJSONObject("config").getDouble("goalPerHour"), 0.0)
        assertEquals("MG4", server.getJSONObject("vehicle").getString("name"))
        assertEquals(100.0, settings.stats()!!.goPct, 0.0)
        assertEquals(20.0, settings.stats()!!.perHour!!, 1e-9)
    }

    @Test
    fun aLoginOnAnotherPhoneEndsThisSessionAndDropsTheQueue() {
        signup()
        Api(stub.url).login("ana@exemplo.pt", "segredo123", "Outro telemóvel")
        queueOffers(1)
        AccountSync.syncSoon(context, forceConfig = true)
        waitFor { !settings.isLoggedIn && store.pendingCount() == 0 }
        assertEquals(AccountSync.SESSION_ENDED, settings.sessionEndedMessage)
    }

    @Test
    fun aSuspendedAccountIsMarkedBlocked() {
        stub.close()
        stub = FleetStub("--blocked", "rui@exemplo.pt")
        signup("rui@exemplo.pt")
        assertTrue(settings.isLoggedIn)
        assertEquals(Access.BLOCKED, settings.access())
    }

    @Test
    fun aConfigTheServerRefusesIsArchivedAndTheServersOneTakesItsPlace() {
        signup()
        settings.prefs.edit()
            .putString(Settings.K_CONFIG_JSON, JSONObject().put("goalPerHour", "muito").toString())
            .putLong(Settings.K_CONFIG_PENDING, 1L).commit()
        AccountSync.syncSoon(context)
        waitFor { !settings.configPending && settings.costConfig() == CostConfig() }
        assertTrue(settings.isLoggedIn)
    }

    @Test
    fun deleteAccountNeedsTheRightPasswordThenClearsEverything() {
        signup()
        queueOffers(1)
        var result: Result<Unit>? = null
        AccountSync.deleteAccount(context, "errada") { result = it }
        waitFor { result != null }
        assertEquals("wrong_password", (result!!.exceptionOrNull() as ApiException).code)
        result = null
        AccountSync.deleteAccount(context, "segredo123") { result = it }
        waitFor { result != null }
        assertTrue(result!!.isSuccess)
        assertFalse(settings.isLoggedIn)
        assertEquals(null, settings.email)
        assertTrue(store.recent().isEmpty())
    }

    @Test
    fun fetchInfoGivesTheSupportEmail() {
        var result: Result<String>? = null
        AccountSync.fetchInfo(context, stub.url) { result = it }
        waitFor { result != null }
        assertEquals("apoio@frota.example", result!!.getOrThrow())
    }
}
