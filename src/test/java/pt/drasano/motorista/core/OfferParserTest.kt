package pt.drasano.motorista.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class OfferParserTest {
    private fun parse(vararg texts: String) = OfferParser.parse(Platform.UBER, texts.toList())

    @Test
    fun labelledPairsAreTakenByTheirLabelsWhateverTheirOrder() {
        val offer = parse("UberX", "12,40 €", "Viagem: 14 min (6,2 km)", "4 min (1,8 km) de distância")!!
        assertEquals(OfferData(Platform.UBER, 12.4, 4.0, 1.8, 14.0, 6.2, "UberX"), offer)
    }

    @Test
    fun unlabelledPairsArePickupThenTrip() {
        val offer = parse("EUR 8,50", "3 min · 1,2 km", "20 min · 11 km")!!
        assertEquals(listOf(8.5, 3.0, 1.2, 20.0, 11.0),
            listOf(offer.price, offer.pickupMin, offer.pickupKm, offer.tripMin, offer.tripKm))
    }

    @Test
    fun aLonePairIsTheTripOnlyOnAnOfferScreen() {
        assertNull(parse("9,00 €", "15 min · 7 km"))
        val offer = parse("9,00 €", "15 min · 7 km", "Aceitar")!!
        assertEquals(15.0, offer.tripMin, 0.0)
        assertEquals(0.0, offer.pickupMin, 0.0)
        assertFalse(offer.pickupKnown)
    }

    @Test
    fun hoursAndMilesAndMetresBecomeMinutesAndKm() {
        val offer = parse("30 €", "2 min · 800 m", "1 h 5 min · 40 mi")!!
        assertEquals(0.8, offer.pickupKm, 1e-9)
        assertEquals(65.0, offer.tripMin, 0.0)
        assertEquals(64.37376, offer.tripKm, 1e-9)
    }

    @Test
    fun thePriceSkipsSurchargesAndMustBePlausible() {
        assertEquals(7.0, parse("+0,40 €", "7,00 €", "2 min · 1 km", "9 min · 4 km")!!.price, 0.0)
        assertNull(parse("0,30 €", "2 min · 1 km", "9 min · 4 km"))
        assertNull(parse("3 min · 1 km", "9 min · 4 km"))
        assertNull(parse("900 €", "2 min · 1 km", "590 min · 501 km"))
    }

    @Test
    fun thePassengerRatingIsReadInItsForms() {
        assertEquals(4.85, parse("★ 4,85", "9 €", "2 min · 1 km", "9 min · 4 km")!!.passengerRating!!, 0.0)
        assertEquals(4.92, parse("4,92 (120)", "9 €", "2 min · 1 km", "9 min · 4 km")!!.passengerRating!!, 0.0)
        assertNull(parse("9 €", "2 min · 1 km", "9 min · 4 km")!!.passengerRating)
    }
}
