package pt.drasano.motorista.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject
import pt.drasano.motorista.BuildConfig
import pt.drasano.motorista.core.Access
import pt.drasano.motorista.core.CostConfig
import pt.drasano.motorista.core.Format
import pt.drasano.motorista.core.Vehicle

/** Persists the session and the configuration received from the server. */
class Settings(context: Context) {
    /**
     * The application context is kept, so holding Settings never retains the passed Activity.
     */
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    /** The server is fixed. The driver doesn't configure a URL; the setter ignores its value.
     *  The system property [SERVER_PROPERTY] points it at a server on this machine, for runs and tests. */
    var serverUrl: String
        get() = System.getProperty(SERVER_PROPERTY) ?: BuildConfig.DEFAULT_SERVER_URL
        set(v) = Unit

    /** The server URL stored at login, or null if none was stored. */
    val storedServerUrl: String? get() = prefs.getString(K_SERVER_URL, null)?.takeIf { it.isNotBlank() }

    /** Absolute URL of a page on the server. */
    fun pageUrl(path: String): String = pageUrl(serverUrl, path)

    /** Session token. Null = not logged in. */
    val token: String? get() = prefs.getString(K_TOKEN, null)

    /**
     * A blank token counts as logged out, the same as no token.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
    val email: String? get() = prefs.getString(K_EMAIL, null)?.takeIf { it.isNotBlank() }
    val driverName: String? get() = prefs.getString(K_DRIVER_NAME, null)?.takeIf { it.isNotBlank() }
    /** Support email set by the operator. Null = not set. */
    val supportEmail: String? get() = prefs.getString(K_SUPPORT, null)?.takeIf { it.isNotBlank() }

    /** When the configuration was last obtained from the server. */
    val lastConfigFetch: Long get() = prefs.getLong(K_LAST_CONFIG, 0L)

    // ------------------------------------------------------------------
    // The "valid session" lease: the signals combined by Access.of.
    // ------------------------------------------------------------------

    /** Last time the server answered (see markSynced). */
    val lastSync: Long get() = prefs.getLong(K_LAST_SYNC, 0L)

    /** The server declared the session dead (markBlocked). Only cleared by `markServerOk`. */
    val blocked: Boolean get() = prefs.getBoolean(K_BLOCKED, false)

    /** Last time the server accepted something; falls back to lastConfigFetch. */
    val lastServerOk: Long get() = prefs.getLong(K_LAST_SERVER_OK, 0L).takeIf { it > 0L } ?: lastConfigFetch

    /** Message for the login screen when the session was ended. */
    val sessionEndedMessage: String? get() = prefs.getString(K_SESSION_ENDED, null)

    /** The single reading of the lease. */
    fun access(now: Long = System.currentTimeMillis()): Access =
        Access.of(isLoggedIn, blocked, lastServerOk, now)

    /** Master switch for sending events to the fleet's server (default: on). */
    val shareOffers: Boolean get() = prefs.getBoolean(K_SHARE_OFFERS, true)

    /** After login: store the session and apply the configuration received. */
    fun saveLogin(serverUrl: String, token: String, response: JSONObject) {
        synchronized(LOCK) {
            prefs.edit {
                putString(K_SERVER_URL, serverUrl)
                putString(K_TOKEN, token)
                // Logging in again always turns sending back on, whatever the driver chose before.
                putBoolean(K_SHARE_OFFERS, true) // logging in again = re-enable the send
                remove(K_SESSION_ENDED) // a new login ends whatever came before
                // On a new account, the stats and the local change from before
                // don't belong here: saveAccount applies the server's config unconditionally.
                remove(K_CONFIG_PENDING)
                remove(K_STATS_JSON)
                remove(K_STATS_AT)
            }
            // This runs after the edit above has removed K_CONFIG_PENDING. saveAccount therefore
            // reads no pending change and always applies the config and vehicle in the login
            // response.
            saveAccount(response)
        }
    }

    /** Apply an account response received from the server: driver name, support and the current
     *  cost values and vehicle. Leaves the support email intact if the response doesn't include it.
     *  A pending local config change is NOT overwritten. */
    fun saveAccount(response: JSONObject) {
        synchronized(LOCK) {
            // This is read under LOCK before editing, so a concurrent saveLocalConfig cannot slip
            // between the check and the write.
            val changePending = prefs.getLong(K_CONFIG_PENDING, 0L) > 0L
            prefs.edit {
                response.optJSONObject("account")?.let {
                    // A missing name is stored as "", which driverName reads as null.
                    putString(K_DRIVER_NAME, it.optString("name"))
                    // Update the stored email only when the response carries one.
                    it.optString("email").takeIf(String::isNotBlank)?.let { e -> putString(K_EMAIL, e) }
                }
                // An absent or blank support address keeps the previously stored one.
                response.optString("support").takeIf(String::isNotBlank)?.let { putString(K_SUPPORT, it) }
                // While there is a pending change, these values are local and newer
                // than any response; applying them here would throw away what the driver just set.
                if (!changePending) {
                    response.optJSONObject("config")?.let { putString(K_CONFIG_JSON, it.toString()) }
                    response.optJSONObject("vehicle")?.let { putString(K_VEHICLE_JSON, it.toString()) }
                }
                // This is updated even when a pending change kept the config and vehicle from
                // being applied.
                putLong(K_LAST_CONFIG, System.currentTimeMillis()) // every response IS an exchange
                // Latest app version missing from the response → drop it: otherwise the
                // "there is a new version" banner would persist after having updated.
                val app = response.optJSONObject("app")
                // A missing app object, or a versionCode of 0 or less, clears the stored version,
                // so no update banner remains.
                if (app != null && app.optInt("versionCode") > 0) {
                    putInt(K_LATEST_APP_CODE, app.optInt("versionCode"))
                    putString(K_LATEST_APP_NAME, app.optString("versionName"))
                } else {
                    remove(K_LATEST_APP_CODE); remove(K_LATEST_APP_NAME)
                }
            }
        }
    }

    /** Stores the operator's support address from the operator info, when present. */
    fun saveInfo(info: JSONObject) {
        // This writes only the support key and takes no lock.
        info.optJSONObject("operator")?.optString("email")?.takeIf(String::isNotBlank)?.let {
            prefs.edit { putString(K_SUPPORT, it) }
        }
    }

    /** Latest app version, if newer than the installed one — only when there is a session. */
    fun newerAppVersion(installedCode: Int): String? {
        val code = prefs.getInt(K_LATEST_APP_CODE, 0)
        // No version is offered without a session, or when the stored code is 0 or not higher than
        // the installed one.
        if (!isLoggedIn || code <= installedCode) return null
        // If the name is blank, the numeric code is shown instead.
        return prefs.getString(K_LATEST_APP_NAME, null)?.takeIf { it.isNotBlank() } ?: code.toString()
    }

    /** The server answered. */
    fun markSynced() {
        prefs.edit { putLong(K_LAST_SYNC, System.currentTimeMillis()) }
    }

    /** The server accepted something → the session is valid again; clears the blocked flag. */
    fun markServerOk() {
        // Both values go in one edit, so the flag is never cleared without the timestamp being
        // refreshed.
        prefs.edit { putLong(K_LAST_SERVER_OK, System.currentTimeMillis()); putBoolean(K_BLOCKED, false) }
    }

    /**
     * Only markServerOk clears this flag, or clearSession removing the key.
     */
    fun markBlocked() {
        prefs.edit { putBoolean(K_BLOCKED, true) }
    }

    /** Wipe the session. `endedMessage` gives a reason shown at the next login; without it
     *  any previous message is removed. */
    fun clearSession(endedMessage: String? = null) {
        synchronized(LOCK) {
            prefs.edit {
                remove(K_TOKEN); remove(K_DRIVER_NAME)
                remove(K_CONFIG_JSON); remove(K_VEHICLE_JSON); remove(K_LAST_CONFIG)
                remove(K_CONFIG_PENDING); remove(K_STATS_JSON); remove(K_STATS_AT)
                remove(K_LATEST_APP_CODE); remove(K_LATEST_APP_NAME)
                // The lease resets to "never accepted". The email, server URL, share switch and
                // voice and overlay preferences survive the wipe.
                remove(K_BLOCKED); remove(K_LAST_SERVER_OK)
                // The message is written in the same edit as the wipe, so the login screen sees
                // both together.
                if (endedMessage != null) putString(K_SESSION_ENDED, endedMessage)
                else remove(K_SESSION_ENDED)
            }
        }
    }

    fun forgetEmail() {
        prefs.edit { remove(K_EMAIL) }
    }

    fun costConfig(): CostConfig? {
        // Without a session, or when the stored config cannot be parsed, the result is null.
        if (!isLoggedIn) return null              // without login there's no configuration
        return prefs.getString(K_CONFIG_JSON, null)?.let { runCatching { configFromJson(JSONObject(it)) }.getOrNull() }
    }

    /** The managed vehicle. Without a stored (valid) one: the default Vehicle. Never null. */
    fun vehicle(): Vehicle =
        prefs.getString(K_VEHICLE_JSON, null)
            ?.let { runCatching { vehicleFromJson(JSONObject(it)) }.getOrNull() }
            ?: Vehicle()

    /** The vehicle's consumption (kWh/100 km). */
    fun consumption(): Double = vehicle().consumptionKWhPer100km

    /** Is there a configuration change made from the app still pending to be sent to the server? */
    val configPending: Boolean get() = prefs.getLong(K_CONFIG_PENDING, 0L) > 0L

    /** Save a configuration change made from the app. It stays "pending" until it is sent to the server. */
    fun saveLocalConfig(config: CostConfig, vehicle: Vehicle) {
        synchronized(LOCK) {
            // Merge over the stored config JSON, so keys the app doesn't manage survive the change.
            val base = prefs.getString(K_CONFIG_JSON, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            prefs.edit {
                putString(K_CONFIG_JSON, configToJson(config, base).toString())
                putString(K_VEHICLE_JSON, vehicleToJson(vehicle).toString())
                // A strictly newer stamp per change, so a newer save is told apart from the one being sent.
                putLong(K_CONFIG_PENDING,
                    max(System.currentTimeMillis(), prefs.getLong(K_CONFIG_PENDING, 0L) + 1))
            }
        }
    }

    /** The snapshot to send and the stamp that identifies it. */
    fun pendingConfig(): PendingConfig? = synchronized(LOCK) {
        val stamp = prefs.getLong(K_CONFIG_PENDING, 0L)
        if (stamp <= 0L) return@synchronized null
        // If the stored config cannot be parsed, nothing is sent and the stamp stays set.
        val config = prefs.getString(K_CONFIG_JSON, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return@synchronized null
        // The vehicle falls back to the default Vehicle when none is stored or it is invalid.
        PendingConfig(stamp, config, vehicleToJson(vehicle()))
    }

    /** Exchange settled for the stamp it carried. With `response`, the account data is applied right away.
     *  A pending change from a NEWER save is never cleared. */
    fun finishPendingConfig(pending: PendingConfig, response: JSONObject?) {
        synchronized(LOCK) {
            // If another save happened after this snapshot was taken, the stamp differs and the
            // newer change stays pending, together with its local config and vehicle.
            if (prefs.getLong(K_CONFIG_PENDING, 0L) != pending.stamp) return
            prefs.edit {
                remove(K_CONFIG_PENDING)
                // Without a response, forget the last fetch so the configuration is fetched again.
                if (response == null) remove(K_LAST_CONFIG)
            }
            // The pending key is removed first, so saveAccount sees no pending change and applies
            // the server's config and vehicle.
            if (response != null) saveAccount(response)
        }
    }

    // --- Driver stats ---
    val lastStatsFetch: Long get() = prefs.getLong(K_STATS_AT, 0L)

    /** Save the stats response for the chosen period; `stats()` reads the totals from here. */
    @Throws(JSONException::class)
    fun saveStats(days: Int, stats: JSONObject) {
        prefs.edit {
            // This adds "days" to the caller's object itself, then stores it together with the
            // totals.
            putString(K_STATS_JSON, stats.put("days", days).toString())
            putLong(K_STATS_AT, System.currentTimeMillis())
        }
    }

    /** The driver's consolidated stats, read from the saved totals. */
    fun stats(): StatsSummary? {
        // Missing, null or non-finite values → null.
        fun opt(t: JSONObject, name: String): Double? {
            // A missing key and an explicit JSON null both yield null, rather than optDouble's
            // NaN.
            if (t.isNull(name) || !t.has(name)) return null
            val v = t.optDouble(name)
            // optDouble gives NaN for unparsable values. NaN and the infinities fail this
            // comparison, so they become null.
            return v.takeIf { abs(it) <= Double.MAX_VALUE }
        }
        if (!isLoggedIn) return null
        val o = prefs.getString(K_STATS_JSON, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val t = o.optJSONObject("totals") ?: return null
        return StatsSummary(
            days = o.optInt("days", 7),
            offers = t.optInt("offers"),
            goPct = t.optDouble("goPct", 0.0),
            perHour = opt(t, "perHour"),
            perKm = opt(t, "perKm"),
        )
    }

    // --- Offer reader ---
    val voiceEnabled: Boolean get() = prefs.getBoolean(K_VOICE, true)

    /** Which parts the voice reads: verdict and per-hour on by default; per-km and price off. */
    val speechParts: Format.SpeechParts
        get() = Format.SpeechParts(
            prefs.getBoolean(K_VOICE_VERDICT, true),
            prefs.getBoolean(K_VOICE_HOUR, true),
            prefs.getBoolean(K_VOICE_KM, false),
            prefs.getBoolean(K_VOICE_PRICE, false),
        )

    val overlayEnabled: Boolean get() = prefs.getBoolean(K_OVERLAY, true)

    /** Seconds the alert stays on screen. Missing or unparsable value → 12. */
    val overlaySeconds: Int
        get() = prefs.getString(K_OVERLAY_SECONDS, "12")?.toIntOrNull() ?: 12

    /** Diagnostic mode (OFF by default), for development — not for daily use. */
    val diagnostic: Boolean get() = prefs.getBoolean(K_DIAGNOSTIC, false)

    companion object {
        const val SERVER_PROPERTY = "drasano.server"
        const val K_SERVER_URL = "server_url"
        /** The fleet's support address — set by login/poll. */
        const val K_SUPPORT = "support_email"
        const val K_TOKEN = "token"
        const val K_EMAIL = "email"
        const val K_DRIVER_NAME = "driver_name"
        const val K_CONFIG_JSON = "fleet_config_json"
        const val K_VEHICLE_JSON = "vehicle_json"
        const val K_LAST_CONFIG = "last_config_fetch"
        /** Fleet config change pending to be sent to the server (stamp = ms). */
        const val K_CONFIG_PENDING = "config_pending"
        const val K_SHARE_OFFERS = "share_offers"
        // Stats snapshot and the time it was saved.
        const val K_STATS_JSON = "stats_json"
        const val K_STATS_AT = "stats_at"
        const val K_VOICE = "voice_enabled"
        // Voice lines (parts of what is said).
        const val K_VOICE_VERDICT = "voice_verdict"
        const val K_VOICE_HOUR = "voice_per_hour"
        const val K_VOICE_KM = "voice_per_km"
        const val K_VOICE_PRICE = "voice_price"
        const val K_OVERLAY = "overlay_enabled"
        /** How long the alert stays on screen, in seconds; 12 by default.
         *  Stored as a string and converted with toIntOrNull. */
        const val K_OVERLAY_SECONDS = "overlay_seconds"
        const val K_DIAGNOSTIC = "diagnostic_mode"
        // The "valid session" lease — see the note where the `access()` function is defined.
        const val K_LAST_SYNC = "last_sync"
        const val K_BLOCKED = "blocked"
        const val K_LAST_SERVER_OK = "last_server_ok"
        const val K_LATEST_APP_CODE = "latest_app_code"    // latest app version announced by the server
        const val K_LATEST_APP_NAME = "latest_app_name"
        const val K_SESSION_ENDED = "session_ended"

        /** Guards the read → merge → write paths on the session and config keys. */
        private val LOCK = Any()

        fun pageUrl(server: String, path: String): String =
            server.trim().trimEnd('/') + path

        // The JSON shapes exchanged with the server. Tolerant: missing key → default.

        fun configFromJson(o: JSONObject): CostConfig = CostConfig(
            energyPricePerKWh = o.optDouble("energyPricePerKWh", 0.20),
            chargingLossPct = o.optDouble("chargingLossPct", 10.0),
            driverPaysEnergy = o.optBoolean("driverPaysEnergy", true),
            driverExtraCostPerKm = o.optDouble("driverExtraCostPerKm", 0.0),
            wearPerKm = o.optDouble("wearPerKm", 0.0),
            fleetFeePct = o.optDouble("fleetFeePct", 0.0),
            platformFeePct = o.optJSONObject("platformFeePct")?.let { p ->
                mapOf("uber" to p.optDouble("uber", 0.0), "bolt" to p.optDouble("bolt", 0.0)) }
                ?: mapOf("uber" to 0.0, "bolt" to 0.0),
            goalPerHour = o.optDouble("goalPerHour", 15.0),
            goalPerKm = o.optDouble("goalPerKm", 0.60),
            attentionMarginPct = o.optDouble("attentionMarginPct", 20.0),
            goalRule = o.optString("goalRule", "").takeIf { it.isNotBlank() } ?: CostConfig.GOAL_RULE_ALL,
            minPassengerRating = o.optDouble("minPassengerRating", 0.0),
        )

        /** Writes the config over a copy of `base`, so keys the app does not know
         *  arrive at the server intact. */
        fun configToJson(c: CostConfig, base: JSONObject? = null): JSONObject = JSONObject(base?.toString() ?: "{}").apply {
            put("energyPricePerKWh", c.energyPricePerKWh); put("chargingLossPct", c.chargingLossPct)
            put("driverPaysEnergy", c.driverPaysEnergy); put("driverExtraCostPerKm", c.driverExtraCostPerKm)
            put("wearPerKm", c.wearPerKm); put("fleetFeePct", c.fleetFeePct)
            // Every map entry is written, including keys configFromJson does not read back.
            put("platformFeePct", JSONObject().apply { c.platformFeePct.forEach { (k, v) -> put(k, v) } })
            put("goalPerHour", c.goalPerHour); put("goalPerKm", c.goalPerKm)
            put("attentionMarginPct", c.attentionMarginPct); put("goalRule", c.goalRule)
            put("minPassengerRating", c.minPassengerRating)
        }

        fun vehicleFromJson(o: JSONObject): Vehicle =
            Vehicle(
                name = o.optString("name"),
                consumptionKWhPer100km = o.optDouble("consumptionKWhPer100km", Vehicle.DEFAULT_CONSUMPTION)
                    .takeIf { it > 0 } ?: Vehicle.DEFAULT_CONSUMPTION,   // non-positive consumption falls back to 16
            )

        /** JSON shape of a vehicle. */
        fun vehicleToJson(v: Vehicle): JSONObject =
            JSONObject()
                .put("name", v.name.trim())
                .put("consumptionKWhPer100km", v.consumptionKWhPer100km)
    }
}
