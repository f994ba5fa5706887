package pt.drasano.motorista.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LimitsFormatTest {

    @Test
    fun limitsGiveTheFirstValueOutOfRange() {
        assertNull(Limits.check(CostConfig(), Vehicle()))
        assertEquals("Consumo: entre 5 e 60.", Limits.check(CostConfig(goalPerHour = -1.0), Vehicle("", 4.0)))
        assertEquals("Comissão Bolt: entre 0 e 99.",
            Limits.check(CostConfig(platformFeePct = mapOf("bolt" to 100.0)), Vehicle()))
        assertEquals("Nome do carro demasiado longo.", Limits.check(CostConfig(), Vehicle("é".repeat(41))))
        assertNull(Limits.check(CostConfig(), Vehicle("a".repeat(80))))
    }

    @Test
    fun limitsParseCommasAndRefuseWhatIsNotAFiniteNumber() {
        assertEquals(1.5, Limits.parse(" 1,5 ")!!, 0.0)
        assertNull(Limits.parse("abc"))
        assertNull(Limits.parse(""))
        assertNull(Limits.parse("Infinity"))
    }

    @Test
    fun formatWritesPortugueseNumbersAndMissingValues() {
        val r = Calculator.calculate(CostConfig(), 16.0, OfferData(Platform.UBER, 12.4, 4.0, 1.8, 14.0, 6.2))
        assertEquals("40 €/h · 1,51 €/km", Format.headline(r))
        assertEquals("Líquido 12,12 € · 18 min · 8,0 km", Format.details(r))
        assertEquals("— €/h · — €/km", Format.headline(r.copy(perHour = null, perKm = null)))
    }

    @Test
    fun sourceShowsProductRatingAndMissingPickup() {
        val config = CostConfig(minPassengerRating = 4.5)
        val offer = OfferData(Platform.BOLT, 9.0, 0.0, 0.0, 9.0, 4.0, "Bolt", pickupKnown = false, passengerRating = 4.2)
        assertEquals("Bolt · 9,00 € · ★ 4,20 (mín. 4,50) · sem dados de recolha", Format.source(offer, config))
        assertEquals("Uber · UberX · 9,00 €", Format.source(offer.copy(Platform.UBER, product = "UberX",
            pickupKnown = true, passengerRating = null)))
    }

    @Test
    fun speechSaysTheChosenPartsAndALowRating() {
        val offer = OfferData(Platform.UBER, 9.0, 0.0, 0.0, 60.0, 10.0, passengerRating = 4.2)
        val r = Calculator.calculate(CostConfig(), 16.0, offer).copy(perHour = 1.0, perKm = 0.25)
        assertEquals("Compensa. Passageiro com nota 4,2. 1 euro por hora. 0,25 euros por quilómetro. Valor 9,00 euros.",
            Format.speech(offer, r.copy(verdict = Verdict.GO), Format.SpeechParts(true, true, true, true),
                CostConfig(minPassengerRating = 4.5)))
        assertEquals("", Format.speech(offer, r, Format.SpeechParts(false, false, false, false)))
    }
}
