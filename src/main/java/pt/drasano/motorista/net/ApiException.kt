package pt.drasano.motorista.net

import java.io.IOException

/** Erro devolvido pela API DrasaNo. */
class ApiException(
    /** Código HTTP da resposta. */
    val status: Int,
    message: String,
    /** Código curto do backend (por ex. "blocked"), quando existir. */
    val code: String = ""
) : IOException(message) {
    /** Conta bloqueada. */
    val isBlocked: Boolean get() = status == 403 && code == "blocked"
}
