package pt.drasano.motorista.core

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Formatação em pt-PT (decimal com vírgula): inteiros para €/h (ex. "23 €/h"), duas casas de
 * cêntimo para €/km (ex. "0,62 €/km").
 */
object Format {

    val PT: Locale = Locale.forLanguageTag("pt-PT")

    /**
     * Each call builds a fresh NumberFormat, so no formatter state is shared between callers.
     */
    private fun nf(decimals: Int): NumberFormat =
        NumberFormat.getNumberInstance(PT).apply {
            minimumFractionDigits = decimals
            // Equal minimum and maximum fix the number of decimals: nf(2) turns 0.6 into "0,60".
            // Ties round half-even, so 0.625 gives "0,62".
            maximumFractionDigits = decimals
            // With two decimals, 1234.5 becomes "1234,50", with no thousands separator.
            isGroupingUsed = false
        }

    /** Número com virgula decimal pt-PT. */
    fun num(v: Double, decimals: Int = 1): String = nf(decimals).format(v)

    /**
     * Número cru com até [maxDecimals] casas e sem zeros à direita, em pt-PT.
     */
    fun plain(v: Double, maxDecimals: Int = 3): String =
        NumberFormat.getNumberInstance(PT).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = maxDecimals
            isGroupingUsed = false
        }.format(v)

    /** €/h inteiros; null → "— €/h". */
    fun perHour(v: Double?): String =
        if (v == null) "— €/h" else "${nf(0).format(v)} €/h"

    /** €/km com 2 casas; null → "— €/km". */
    fun perKm(v: Double?): String =
        if (v == null) "— €/km" else "${nf(2).format(v)} €/km"

    /** Linha-cabeça: "23 €/h · 0,62 €/km". */
    fun headline(r: CalcResult): String = "${perHour(r.perHour)} · ${perKm(r.perKm)}"

    /** Linha de detalhe: "Líquido 11,52 € · 30 min · 9,4 km". */
    fun details(r: CalcResult): String =
        "Líquido ${eur(r.driverNet)} · ${num(r.minTotal, 0)} min · ${num(r.kmTotal)} km"

    /** Euros com 2 casas: "11,52 €". */
    fun eur(v: Double): String = "${nf(2).format(v)} €"

    /**
     * Plataforma + produto + preço numa linha: "Uber · UberX · 11,52 €". Sem produto, ou com
     * produto igual à plataforma, fica só a plataforma.
     *
     * Inclui a nota do passageiro quando conhecida, ex: "Uber · UberX · 13,78 € · ★ 5,00",
     * com o mínimo configurado ao lado quando a nota está abaixo dele.
     *
     * Quando a recolha não é conhecida, acrescenta o aviso "sem dados de recolha".
     */
    fun source(o: OfferData, config: CostConfig? = null): String = buildString {
        append(o.platform.label)
        if (!o.product.isNullOrBlank() && o.product != o.platform.label) append(" · ${o.product}")
        append(" · ${eur(o.price)}")
        o.passengerRating?.let {
            append(" · ★ ${num(it, 2)}")
            // ratingTooLow ignores ratings of zero or below, so such a rating is shown without the
            // minimum.
            if (config != null && config.ratingTooLow(it)) {
                append(" (mín. ${num(config.minPassengerRating, 2)})")
            }
        }
        if (!o.pickupKnown) append(" · sem dados de recolha")
    }

    /**
     * Texto a ler em voz alta após a decisão. As partes lidas (veredito, €/h, €/km, preço)
     * são escolhidas em [parts].
     */
    fun speech(o: OfferData, r: CalcResult, parts: SpeechParts, config: CostConfig? = null): String =
        buildList {
            // Parts always come in this order. With every part off and no low rating, the text is
            // empty.
            if (parts.verdict) add("${r.verdict.label}.")
            // Fora das partes configuráveis: sai sempre que a nota está abaixo do mínimo.
            if (config != null && config.ratingTooLow(o.passengerRating)) {
                // This is reached only when ratingTooLow holds, which needs a non-null rating. It
                // is spoken with one decimal, not the two shown on screen.
                add("Passageiro com nota ${nf(1).format(o.passengerRating)}.")
            }
            if (parts.perHour) {
                r.perHour?.let { h ->
                    val euros = h.roundToInt()
                    // roundToInt rounds ties upward, so 22.5 is read as "23 euros". Anything from
                    // -0.5 to just under 0.5 is read as "0 euros".
                    add("$euros ${if (euros == 1 || euros == -1) "euro" else "euros"} por hora.")
                }
            }
            if (parts.perKm) r.perKm?.let { add("${nf(2).format(it)} euros por quilómetro.") }
            if (parts.price) add("Valor ${nf(2).format(o.price)} euros.")
        }.joinToString(" ")

    data class SpeechParts(
        val verdict: Boolean = true,
        val perHour: Boolean = true,
        val perKm: Boolean = false,
        val price: Boolean = false,
    )
}
