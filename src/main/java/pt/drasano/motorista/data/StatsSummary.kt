package pt.drasano.motorista.data

/**
 * Resumo dos últimos dias.
 */
data class StatsSummary(
    val days: Int,
    val offers: Int,
    val goPct: Double,
    val perHour: Double?,
    val perKm: Double?,
)
