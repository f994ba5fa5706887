package pt.drasano.motorista.core

object Calculator {

    fun calculate(config: CostConfig, consumptionKWhPer100km: Double, offer: OfferData): CalcResult {
        // Negative legs are clamped to zero, so they never reduce the other leg.
        val kmTotal = offer.pickupKm.coerceAtLeast(0.0) + offer.tripKm.coerceAtLeast(0.0)
        val minTotal = offer.pickupMin.coerceAtLeast(0.0) + offer.tripMin.coerceAtLeast(0.0)

        // A platform with no configured fee is charged 0% commission.
        val commissionPct = config.platformFeePct[offer.platform.id] ?: 0.0
        val platformFee = commissionPct / 100.0
        val fleetFee = config.fleetFeePct / 100.0
        // Receita já sem a comissão da plataforma; parte do motorista já sem a da frota.
        val revenue = offer.price * (1.0 - platformFee)
        val driverShare = revenue * (1.0 - fleetFee)

        // Example: 20 km at 15 kWh/100 km and 0.25 €/kWh with 10% loss gives 3 kWh × 0.25 × 1.1 =
        // 0.825 €.
        val energyCost = kmTotal * consumptionKWhPer100km / 100.0 * config.energyPricePerKWh *
            (1.0 + config.chargingLossPct / 100.0)

        val driverCost = (if (config.driverPaysEnergy) energyCost else 0.0) +
            config.driverExtraCostPerKm * kmTotal
        val driverNet = driverShare - driverCost

        // Example: 6 € net over 30 min gives 12 €/h.
        val perHour = if (minTotal > 0) driverNet / (minTotal / 60.0) else null
        val perKm = if (kmTotal > 0) driverNet / kmTotal else null

        // Comissão da frota, menos a energia (quando não é o motorista a pagá-la) e o desgaste.
        val fleetNet = fleetFee * revenue - (if (config.driverPaysEnergy) 0.0 else energyCost) -
            config.wearPerKm * kmTotal

        return CalcResult(
            kmTotal = kmTotal,
            minTotal = minTotal,
            revenue = revenue,
            driverShare = driverShare,
            energyCost = energyCost,
            driverNet = driverNet,
            perHour = perHour,
            perKm = perKm,
            fleetNet = fleetNet,
            verdict = verdict(config, driverNet, perHour, perKm, offer.passengerRating)
        )
    }

    fun verdict(
        config: CostConfig,
        driverNet: Double,
        perHour: Double?,
        perKm: Double?,
        passengerRating: Double? = null
    ): Verdict {
        // A non-positive net is always NO, whatever the goals.
        if (driverNet <= 0) return Verdict.NO
        if (config.ratingTooLow(passengerRating)) return Verdict.NO

        // Cada objetivo medido produz o seu próprio veredicto; depois
        // combinam-se pela regra. Objetivos definidos a 0 não entram.
        val checks = listOfNotNull(
            perHour?.let { it to config.goalPerHour },
            perKm?.let { it to config.goalPerKm }
        )
        // This only happens when both perHour and perKm are null.
        if (checks.isEmpty()) return Verdict.WARN  // sem métricas não há aprovação automática

        val margin = config.attentionMarginPct / 100.0
        val perCheck = checks.filter { it.second > 0 }.map { (value, goal) ->
            when {
                value >= goal -> Verdict.GO
                // Example: goal 15 with a 10% margin gives WARN for values from 13.5 up to just
                // under 15.
                value >= goal * (1 - margin) -> Verdict.WARN
                else -> Verdict.NO
            }
        }
        // Every goal is 0, so nothing can fail.
        if (perCheck.isEmpty()) return Verdict.GO
        // "any": fica o veredicto de menor ordem; caso contrário, o de maior.
        return if (config.goalRule == CostConfig.GOAL_RULE_ANY) perCheck.minBy { it.ordinal }
        else perCheck.maxBy { it.ordinal }
    }
}
