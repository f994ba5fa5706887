/*
 * Robolectric test that `SettingsActivity` inflates its preference fragment with every expected
 * key. It also checks that the overlay duration and diagnostic mode read their defaults both in
 * the preference and through `Settings`, which has not been written to.
 */
package pt.drasano.motorista.ui

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.drasano.motorista.R
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.context

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun opensWithItsPreferencesAndTheirDefaults() {
        val activity = Robolectric.setupActivity(SettingsActivity::class.java)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container)
            as PreferenceFragmentCompat
        // Each key is passed as the assert message, so a missing preference names itself.
        for (key in listOf("share_offers", "costs", "account_site", "delete_account", "terms", "privacy",
            "voice_enabled", "voice_verdict", "voice_per_hour", "voice_per_km", "voice_price",
            "overlay_enabled", "diagnostic_mode", "diagnostic_share", "diagnostic_clear", "about")) {
            assertNotNull(key, fragment.findPreference(key))
        }
        // A `ListPreference` keeps its value as text, while `Settings` reads the same default as
        // the number 12.
        assertEquals("12", fragment.findPreference<ListPreference>("overlay_seconds")!!.value)
        val settings = Settings(context)
        assertEquals(12, settings.overlaySeconds)
        assertEquals(false, settings.diagnostic)
    }
}
