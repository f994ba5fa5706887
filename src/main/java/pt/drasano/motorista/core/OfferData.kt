package pt.drasano.motorista.core

/** Dados crus extraídos de uma oferta. */
data class OfferData(
    val platform: Platform,
    val price: Double,            // €
    val pickupMin: Double,        // min até ao passageiro
    val pickupKm: Double,         // km até ao passageiro
    val tripMin: Double,          // min da corrida
    val tripKm: Double,           // km da corrida
    val product: String? = null,
    val pickupKnown: Boolean = true,
    val passengerRating: Double? = null,
)
