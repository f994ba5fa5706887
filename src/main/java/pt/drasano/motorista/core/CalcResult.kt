package pt.drasano.motorista.core

/**
 * perHour and perKm are null when total minutes or total km are zero.
 */
data class CalcResult(
    /** Total: percurso até ao passageiro + a viagem. */
    val kmTotal: Double,
    val minTotal: Double,
    val revenue: Double,
    val driverShare: Double,
    val energyCost: Double,
    val driverNet: Double,
    /** €/hora com o tempo total esperado (incluindo o percurso até ao passageiro). */
    val perHour: Double?,
    val perKm: Double?,
    /** Frota: comissão líquida de energia/desgaste. */
    val fleetNet: Double,
    val verdict: Verdict
)
