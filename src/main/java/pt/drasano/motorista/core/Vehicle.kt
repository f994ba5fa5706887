package pt.drasano.motorista.core

/**
 * Carro do motorista — só o que o cálculo precisa: nome e consumo
 * (kWh/100 km).
 */
data class Vehicle(
    val name: String = "",
    val consumptionKWhPer100km: Double = DEFAULT_CONSUMPTION,
) {
    /**
     * The name limit is in bytes, not characters, so accented letters use up more of it.
     */
    companion object {
        /** Consumo default quando o carro é desconhecido (16 kWh/100km). */
        const val DEFAULT_CONSUMPTION: Double = 16.0

        /** Limite do nome, em bytes. */
        const val MAX_NAME_BYTES: Int = 80
    }
}
