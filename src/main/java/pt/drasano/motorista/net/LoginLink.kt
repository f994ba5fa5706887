package pt.drasano.motorista.net

import android.net.Uri
import java.net.URI

/**
 * Deep link de login: leva o motorista para a tela de login com o
 * servidor já preenchido.
 */
data class LoginLink(
    /** URL validada do servidor; null se ausente ou inválida. */
    val server: String?
) {
    companion object {
        const val SCHEME = "drasano"
        const val HOST = "login"

        /** Extrai o servidor de um deep link; outros esquemas/host devolvem null. */
        fun parse(uri: Uri?): LoginLink? {
            if (uri == null || uri.scheme != SCHEME || uri.host != HOST) return null
            return LoginLink(validServer(uri.getQueryParameter("server")))
        }

        /**
         * Aceita apenas um servidor HTTP(S) limpo, sem credenciais embutidas,
         * caminho arbitrário, query ou fragmento.
         */
        fun validServer(server: String?): String? {
            val value = server?.trim()?.trimEnd('/').orEmpty()
            val uri = runCatching { URI(value) }.getOrNull() ?: return null
            val schemeOk = uri.scheme == "https" || uri.scheme == "http"
            val shapeOk = !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null
            return value.takeIf { schemeOk && shapeOk }
        }
    }
}
