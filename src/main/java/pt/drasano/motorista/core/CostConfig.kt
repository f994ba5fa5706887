package pt.drasano.motorista.core

/**
 * Configuração de custos, com os valores por defeito usados no cálculo de cada oferta.
 */
data class CostConfig(
    /** Preço da energia, €/kWh. */
    val energyPricePerKWh: Double = 0.20,
    /** Perdas de carregamento (%). */
    val chargingLossPct: Double = 10.0,
    /** Se a energia é paga pelo motorista. */
    val driverPaysEnergy: Boolean = true,
    /** Custo extra €/km (portagem, etc.). */
    val driverExtraCostPerKm: Double = 0.0,
    /** Desgaste do veículo, € por km percorrido. */
    val wearPerKm: Double = 0.04,
    /** Taxa fleet/partner %. */
    val fleetFeePct: Double = 0.0,
    /** % da plataforma por serviço, por plataforma (Uber e Bolt). */
    val platformFeePct: Map<String, Double> = mapOf("uber" to 0.0, "bolt" to 0.0),
    /** Meta €/hora. */
    val goalPerHour: Double = 15.0,
    /** Meta €/km. */
    val goalPerKm: Double = 0.60,
    /** Margem de atenção face à meta (%). */
    val attentionMarginPct: Double = 20.0,
    /** Regra de decisão sobre a meta: GOAL_RULE_ALL = todas as metas; GOAL_RULE_ANY = basta uma. */
    val goalRule: String = GOAL_RULE_ALL,
    /** Nota mínima do passageiro que o motorista aceita (0 = sem mínimo). */
    val minPassengerRating: Double = 0.0,
) {
    companion object {
        /**
         * goalRule is a plain String rather than an enum, so the constructor accepts any text.
         * These are the two named values, and "all" is the default. Because they are const, they
         * can appear in when branches and annotations.
         */
        const val GOAL_RULE_ALL = "all"
        const val GOAL_RULE_ANY = "any"
    }

    /** Verdadeiro só quando há mínimo definido, o passageiro tem nota conhecida, e essa nota está abaixo do mínimo. Corrida sem nota (não conhecida) passa sempre — não dá para reprovar o que não se conhece. */
    fun ratingTooLow(rating: Double?): Boolean =
        minPassengerRating > 0 && rating != null && rating > 0 && rating < minPassengerRating
}
