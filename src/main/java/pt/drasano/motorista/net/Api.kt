package pt.drasano.motorista.net

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Cliente mínimo da API DrasaNo (HTTP JSON simples, sem dependências) */
class Api(baseUrl: String, private val token: String? = null) {
    private val base = normalizeUrl(baseUrl)

    /** Registo de motorista novo: (token, resposta completa com o motorista) */
    fun signup(name: String, email: String, password: String, deviceName: String): Pair<String, JSONObject> {
        val json = request("POST", "/api/v1/signup", JSONObject()
            .put("name", name).put("email", email).put("password", password)
            .put("deviceName", deviceName).put("acceptTerms", true))
        return json.getString("token") to json
    }

    /** Login: devolve (token, resposta completa com o motorista) */
    fun login(email: String, password: String, deviceName: String): Pair<String, JSONObject> {
        val json = request("POST", "/api/v1/login", JSONObject()
            .put("email", email).put("password", password)
            .put("deviceName", deviceName).put("acceptTerms", true))
        return json.getString("token") to json
    }

    fun info(): JSONObject = request("GET", "/api/v1/info", null)

    fun config(): JSONObject = request("GET", "/api/v1/config", null)

    fun saveConfig(config: JSONObject, vehicle: JSONObject): JSONObject =
        request("PUT", "/api/v1/config", JSONObject().put("config", config).put("vehicle", vehicle))

    fun stats(days: Int): JSONObject = request("GET", "/api/v1/stats?days=$days", null)

    fun logout() {
        request("POST", "/api/v1/logout", null)
    }

    /** Elimina a conta do motorista — o servidor exige a palavra-passe */
    fun deleteAccount(password: String) {
        request("DELETE", "/api/v1/account", JSONObject().put("password", password))
    }

    fun sendOffers(offers: JSONArray): JSONObject =
        request("POST", "/api/v1/offers", JSONObject().put("offers", offers))

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-App-Version", APP_VERSION)
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: ""
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (status !in 200..299) {
                // `code` (ex.: `blocked`) permite mostrar o estado certo na app em vez de um
                // erro genérico — por exemplo, conta bloqueada.
                throw ApiException(status,
                    json?.optString("error")?.ifBlank { null } ?: "Erro $status do servidor",
                    json?.optString("code").orEmpty())
            }
            return json ?: throw ApiException(status, "Resposta inválida do servidor")
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Versão da app enviada em `X-App-Version`. */
        const val APP_VERSION = "0.4.0 (4)"

        /** Mantém esquema único de URL: https:// por omissão e sem barra final. */
        fun normalizeUrl(url: String): String {
            val clean = url.trim().trimEnd('/')
            return if (clean.startsWith("http://") || clean.startsWith("https://")) clean else "https://$clean"
        }
    }
}
