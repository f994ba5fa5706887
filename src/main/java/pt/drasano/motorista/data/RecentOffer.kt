package pt.drasano.motorista.data

import pt.drasano.motorista.core.Platform
import pt.drasano.motorista.core.Verdict

/** Entrada do historial local. */
data class RecentOffer(
    val ts: Long,
    val platform: Platform,
    val product: String?,
    val price: Double,
    val verdict: Verdict,
    val headline: String,
    val details: String,
)
