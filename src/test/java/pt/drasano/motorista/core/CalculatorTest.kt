package pt.drasano.motorista.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalculatorTest {
    private val offer = OfferData(Platform.UBER, 20.0, 10.0, 5.0, 20.0, 15.0)

    @Test
    fun costsFollowCommissionsEnergyAndExtras() {
        val config = CostConfig(energyPricePerKWh = 0.25, chargingLossPct = 10.0, fleetFeePct = 10.0,
            platformFeePct = mapOf("uber" to 25.0), driverExtraCostPerKm = 0.1, wearPerKm = 0.05)
        val r = Calculator.calculate(config, 15.0, offer)
        assertEquals(15.0, r.revenue, 1e-9)
        assertEquals(13.5, r.driverShare, 1e-9)
        assertEquals(0.825, r.energyCost, 1e-9)
        assertEquals(13.5 - 0.825 - 2.0, r.driverNet, 1e-9)
        assertEquals(r.driverNet * 2, r.perHour!!, 1e-9)
        assertEquals(1.5 - 1.0, r.fleetNet, 1e-9)
        val fleetPays = Calculator.calculate(config.copy(driverPaysEnergy = false), 15.0, offer)
        assertEquals(13.5 - 2.0, fleetPays.driverNet, 1e-9)
        assertEquals(1.5 - 0.825 - 1.0, fleetPays.fleetNet, 1e-9)
    }

    @Test
    fun negativeLegsCountAsZeroAndNoDistanceGivesNoPerKm() {
        val r = Calculator.calculate(CostConfig(), 16.0, OfferData(Platform.BOLT, 5.0, -3.0, -1.0, 10.0, 0.0))
        assertEquals(10.0, r.minTotal, 0.0)
        assertEquals(0.0, r.kmTotal, 0.0)
        assertNull(r.perKm)
    }

    @Test
    fun verdictRules() {
        val goals = CostConfig(goalPerHour = 15.0, goalPerKm = 0.6, attentionMarginPct = 10.0)
        assertEquals(Verdict.NO, Calculator.verdict(goals, 0.0, 100.0, 5.0))
        assertEquals(Verdict.NO, Calculator.verdict(goals.copy(minPassengerRating = 4.5), 5.0, 100.0, 5.0, 4.4))
        assertEquals(Verdict.GO, Calculator.verdict(goals.copy(minPassengerRating = 4.5), 5.0, 100.0, 5.0, null))
        assertEquals(Verdict.WARN, Calculator.verdict(goals, 5.0, 13.5, 0.6))
        assertEquals(Verdict.NO, Calculator.verdict(goals, 5.0, 13.4, 0.6))
        assertEquals(Verdict.NO, Calculator.verdict(goals, 5.0, 10.0, 1.0))
        assertEquals(Verdict.GO, Calculator.verdict(goals.copy(goalRule = CostConfig.GOAL_RULE_ANY), 5.0, 10.0, 1.0))
        assertEquals(Verdict.GO, Calculator.verdict(goals.copy(goalPerHour = 0.0, goalPerKm = 0.0), 5.0, 1.0, 0.1))
        assertEquals(Verdict.WARN, Calculator.verdict(goals, 5.0, null, null))
    }
}
