package pt.drasano.motorista.core

object Limits {

    /** Intervalo válido de um parâmetro de custo. */
    data class Range(val label: String, val min: Double, val max: Double, val decimals: Int = 0) {
        /** Devolve uma frase de erro se [v] estiver fora do intervalo; caso contrário null. */
        fun check(v: Double): String? =
            if (v.isNaN() || v < min || v > max) {
                "$label: entre ${Format.num(min, decimals)} e ${Format.num(max, decimals)}."
            } else null
    }

    val CONSUMPTION = Range("Consumo", 5.0, 60.0)
    val ENERGY_PRICE = Range("Preço da energia", 0.0, 2.0)
    val CHARGING_LOSS = Range("Perdas no carregamento", 0.0, 50.0)
    val EXTRA_COST = Range("Outros custos", 0.0, 5.0)
    val FLEET_FEE = Range("Comissão da frota", 0.0, 99.0)
    val PLATFORM_FEE = Range("Comissão da plataforma", 0.0, 99.0)
    val GOAL_HOUR = Range("Meta €/h", 0.0, 500.0)
    val GOAL_KM = Range("Meta €/km", 0.0, 20.0)
    val MARGIN = Range("Margem de Atenção", 0.0, 100.0)
    val RATING = Range("Nota mínima", 0.0, 5.0)

    /** Valida config+veículo inteiros; devolve a primeira mensagem de erro, ou null se tudo OK. */
    fun check(c: CostConfig, v: Vehicle): String? {
        // Counts UTF-8 bytes of the trimmed name, not characters: "é" takes 2 bytes, so accented
        // names reach 80 sooner.
        if (v.name.trim().toByteArray(Charsets.UTF_8).size > Vehicle.MAX_NAME_BYTES) {
            return "Nome do carro demasiado longo."
        }
        // Checks run in this order and only the first failing message is returned.
        return CONSUMPTION.check(v.consumptionKWhPer100km)
            ?: ENERGY_PRICE.check(c.energyPricePerKWh)
            ?: CHARGING_LOSS.check(c.chargingLossPct)
            ?: EXTRA_COST.check(c.driverExtraCostPerKm)
            ?: FLEET_FEE.check(c.fleetFeePct)
            ?: PLATFORM_FEE.copy(label = "Comissão Uber").check(c.platformFeePct["uber"] ?: 0.0)
            ?: PLATFORM_FEE.copy(label = "Comissão Bolt").check(c.platformFeePct["bolt"] ?: 0.0)
            ?: GOAL_HOUR.check(c.goalPerHour)
            ?: GOAL_KM.check(c.goalPerKm)
            ?: MARGIN.check(c.attentionMarginPct)
            ?: RATING.check(c.minPassengerRating)
    }

    /**
     * Converte entrada livre de utilizador num número guardável: aceita vírgula ou ponto decimal,
     * ignora espaços. Devolve null se não for um número finito (ex.: "abc").
     */
    fun parse(text: String?): Double? {
        // "1,5" becomes "1.5"; null or blank input returns null.
        val clean = text?.trim()?.replace(',', '.')?.takeIf { it.isNotEmpty() } ?: return null
        val v = clean.toDoubleOrNull() ?: return null
        return if (v.isFinite()) v else null
    }
}
