/*
 * On start, loads preference defaults, ends any stored session whose saved server differs from the
 * current one after normalization or whose logged-in account has no email, then schedules account
 * sync. Clearing runs first, so sync starts from the cleaned session.
 */
package pt.drasano.motorista

import android.app.Application
import androidx.preference.PreferenceManager
import pt.drasano.motorista.data.OfferStore
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.net.AccountSync
import pt.drasano.motorista.net.Api

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
        // Termina logo no arranque uma sessão antiga (outro servidor ou
        // sessão iniciada sem email).
        endOldSession(Settings(this))
        AccountSync.syncSoon(this)
    }

    private fun endOldSession(settings: Settings) {
        val storedServerUrl = settings.storedServerUrl
        // A null stored URL never counts as a server change.
        val serverOld = storedServerUrl != null &&
            Api.normalizeUrl(storedServerUrl) != Api.normalizeUrl(settings.serverUrl)
        val accountOld = settings.isLoggedIn && settings.email == null
        if (!serverOld && !accountOld) return
        // The notice is only set when someone was logged in; otherwise the session clears
        // silently.
        val notice = if (settings.isLoggedIn) {
            "A DrasaNo passou a ter contas próprias, com email: crie a sua conta (ou entre) para continuar."
        } else {
            null
        }
        settings.clearSession(notice)
        // Limpa também o servidor antigo e o nome de utilizador guardado.
        settings.prefs.edit().run {
            if (serverOld) remove(Settings.K_SERVER_URL)
            remove("username")
            apply()
        }
        // Pending offers from the ended session are discarded too.
        OfferStore(this).clearPending()
    }
}
