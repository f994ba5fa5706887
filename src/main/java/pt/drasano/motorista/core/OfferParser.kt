package pt.drasano.motorista.core

/**
 * Extrai número-a-número de um pedido de viagem exibido no ecrã:
 * preço + (minutos, km até recolha) + (minutos, km da viagem).
 */
object OfferParser {

    private data class Pair(val start: Int, val end: Int, val minutes: Double, val km: Double)
    private data class Tok(val start: Int, val end: Int, val value: Double, val isDuration: Boolean)
    private enum class Kind { PICKUP, TRIP, UNKNOWN }

    private const val NUM = "\\d{1,4}(?:[.,]\\d{1,2})?"

    // Com moeda logo antes do valor ou logo depois; rejeita valores precedidos de "+" (ex.: "+0,40 €").
    private val PRICE_BEFORE = Regex("(?<!\\+\\s?)(?:€|EUR)\\s?($NUM)")
    private val PRICE_AFTER = Regex("(?<![\\d.,]|\\+|\\+\\s)($NUM)\\s?(?:€|EUR)")

    // Duração (horas opcionais + minutos) e distância são extraídas separadamente; os
    // lookbehinds/lookaheads impedem partir números ("0,32" → "2") ou palavras.
    private val DURATION = Regex(
        "(?<![\\d.,])(?:(\\d{1,2})\\s*(?:horas|hora|hrs|hr|h)\\s*)?(\\d{1,3})\\s*(?:minutos|minuto|mins|min)(?!\\p{L})",
        RegexOption.IGNORE_CASE
    )
    private val DISTANCE = Regex("(?<![\\d.,])(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*(km|mi|m)(?!\\p{L})", RegexOption.IGNORE_CASE)

    private val PICKUP_KW = Regex(
        "dist[aâ]ncia|away|recolh|apanh|at[ée] (?:ao|o) (?:passageiro|cliente)|pick\\s?-?up|chegada|para chegar",
        RegexOption.IGNORE_CASE
    )
    private val TRIP_KW = Regex("viagem|trip|destino|percurso|corrida|ride", RegexOption.IGNORE_CASE)
    private val ACCEPT_KW = Regex("\\b(?:aceitar|accept|selecionar|select|corresponder|match|confirmar)\\b", RegexOption.IGNORE_CASE)
    private val PRODUCT = Regex("\\b(UberX(?:L|Share)?|Uber\\s?(?:Green|Black|Comfort|Pet|XL)|Comfort|Green|Black|Economy|Premium|Bolt(?:\\s(?:Green|XL|Comfort|Pet|Premium))?)\\b")

    // Avaliação do passageiro (1,00–5,00): junto a ★/⭐, após um rótulo "avaliação"/"rating",
    // ou seguida de "(n)". O valor é apenas dado: nunca faz o OfferParser rejeitar um pedido.
    private val RATING = Regex(
        "[★⭐]\\s*([1-5][.,]\\d{1,2})(?!\\d)" +
            "|(?<![\\d.,])([1-5][.,]\\d{1,2})\\s*[★⭐]" +
            "|(?:avalia[cç][aã]o|classifica[cç][aã]o|rating)\\s*:?\\s*([1-5][.,]\\d{1,2})(?!\\d)" +
            "|(?<![\\d.,€])([1-5][.,]\\d{1,2})\\s*\\(\\d{1,5}\\)",
        RegexOption.IGNORE_CASE
    )

    /** Normaliza espaços e descarta linhas vazias. */
    fun normalize(texts: List<String>): List<String> = texts
        .map { it.replace('\u00A0', ' ').replace('\u202F', ' ').replace('\u2009', ' ') }
        .map { it.replace(Regex("[ \\t]+"), " ").trim() }
        .filter { it.isNotEmpty() }

    fun parse(platform: Platform, rawTexts: List<String>): OfferData? {
        val lines = normalize(rawTexts)
        if (lines.isEmpty()) return null
        val text = lines.joinToString("\n")

        // Offers without a price, or with a price outside 0.50–1000, are rejected.
        val price = findPrice(text)?.takeIf { it in 0.5..1000.0 } ?: return null

        val pairs = findPairs(text)
        if (pairs.isEmpty()) return null
        val kinds = pairs.map { classify(text, it) }
        var pickupIdx = kinds.indexOf(Kind.PICKUP)
        var tripIdx = kinds.indexOf(Kind.TRIP)
        val unknown = kinds.indices.filter { kinds[it] == Kind.UNKNOWN }
        when {
            pickupIdx >= 0 && tripIdx >= 0 -> Unit
            // Pairs are sorted by position, so with no labels the first pair is taken as pickup
            // and the second as trip. A single unlabeled pair becomes the trip. This index always
            // exists because every pair here is UNKNOWN.
            pickupIdx < 0 && tripIdx < 0 -> if (unknown.size >= 2) { pickupIdx = unknown[0]; tripIdx = unknown[1] } else { tripIdx = unknown[0] }
            // The pickup is only filled from an unlabeled pair that appears before the labeled
            // trip; otherwise it stays -1.
            pickupIdx < 0 -> { pickupIdx = unknown.firstOrNull { it < tripIdx } ?: -1; }
            else -> { tripIdx = unknown.firstOrNull { it > pickupIdx } ?: -1; }
        }
        if (tripIdx < 0) return null

        val trip = pairs[tripIdx]
        // An index of -1 yields null through getOrNull.
        val pickup = pairs.getOrNull(pickupIdx)
        // Sem pickup identificado e sem palavra-chave de aceitação no ecrã, não é tratado como pedido.
        if (pickup == null && !ACCEPT_KW.containsMatchIn(text)) return null
        // These are plausibility limits. Trips longer than 500 km or 600 minutes reject the whole
        // offer.
        if (trip.km > 500 || trip.minutes > 600) return null

        return OfferData(
            platform = platform,
            price = price,
            pickupMin = pickup?.minutes ?: 0.0,
            pickupKm = pickup?.km ?: 0.0,
            tripMin = trip.minutes,
            tripKm = trip.km,
            product = PRODUCT.find(text)?.value,
            pickupKnown = pickup != null,
            passengerRating = findRating(text)
        )
    }

    /** Avaliação do passageiro na escala 1,00–5,00, ou null se ausente/fora da escala. */
    private fun findRating(text: String): Double? {
        val m = RATING.find(text) ?: return null
        // Only one of the four alternatives captures, so the first non-empty group holds the
        // value.
        val raw = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: return null
        val value = num(raw)
        return value.takeIf { it in 1.0..5.0 }
    }

    /**
     * A comma is accepted as the decimal separator: "12,50" gives 12.5.
     */
    private fun num(raw: String) = raw.replace(',', '.').toDouble()

    private fun findPrice(text: String): Double? {
        // Whichever currency match starts earliest in the text wins, regardless of which pattern
        // found it.
        val m = (PRICE_BEFORE.findAll(text) + PRICE_AFTER.findAll(text))
            .sortedBy { it.range.first }.firstOrNull() ?: return null
        return num(m.groupValues[1])
    }

    private fun findPairs(text: String): List<Pair> {
        val toks = mutableListOf<Tok>()
        DURATION.findAll(text).forEach { m ->
            val h = m.groupValues[1].toIntOrNull() ?: 0
            // Hours are folded into minutes, e.g. "1 h 5 min" gives 65.0.
            toks.add(Tok(m.range.first, m.range.last + 1, m.groupValues[2].toDouble() + h * 60, true))
        }
        DISTANCE.findAll(text).forEach { m ->
            var v = num(m.groupValues[1])
            // Distances are normalised to km: "2 mi" gives 3.218688, and "800 m" gives 0.8.
            when (m.groupValues[2].lowercase()) {
                "mi" -> v *= 1.609344
                "m" -> v /= 1000.0
            }
            toks.add(Tok(m.range.first, m.range.last + 1, v, false))
        }
        toks.sortBy { it.start }
        // precisa de pelo menos uma duração e uma distância para formar pares "X min · y km"
        if (toks.count { it.isDuration } < 1 || toks.all { it.isDuration }) return emptyList()
        // The first token's kind sets which side is searched first for every duration.
        val firstDur = toks.first().isDuration
        val used = BooleanArray(toks.size)
        val pairs = mutableListOf<Pair>()
        toks.forEachIndexed { i, t ->
            if (!t.isDuration) return@forEachIndexed
            // se o texto começa por uma duração, procura a distância à direita primeiro, senão à esquerda
            val partnerIdx = findPartner(toks, used, i, firstDur)
                ?: findPartner(toks, used, i, !firstDur) ?: return@forEachIndexed
            used[partnerIdx] = true
            val o = toks[partnerIdx]
            pairs.add(Pair(minOf(t.start, o.start), maxOf(t.end, o.end), t.value, o.value))
        }
        return pairs.sortedBy { it.start }
    }

    private fun findPartner(toks: List<Tok>, used: BooleanArray, i: Int, preferAfter: Boolean): Int? {
        val range = if (preferAfter) (i + 1 until toks.size) else (i - 1 downTo 0)
        for (j in range) {
            val o = toks[j]
            // The search stops at the next duration, so a pair never spans another duration.
            if (o.isDuration) return null
            val gap = if (preferAfter) o.start - toks[i].end else toks[i].start - o.end
            // The gap is counted in characters between token edges.
            if (gap > 30) return null // tokens demasiado afastados não formam par
            // Used distances are skipped, so each distance belongs to at most one pair.
            if (!used[j]) return j
        }
        return null
    }

    private fun lineBounds(text: String, from: Int, to: Int): IntRange {
        // This returns the start of the line containing from and the end of the line containing
        // to, excluding the newline.
        val start = if (from == 0) 0 else text.lastIndexOf('\n', from - 1) + 1
        val end = text.indexOf('\n', to).let { if (it < 0) text.length else it }
        return start until end
    }

    private fun classify(text: String, p: Pair): Kind {
        kindOf(text.substring(lineBounds(text, p.start, p.end)))?.let { return it }
        // Rótulo na linha anterior (ex.: "1 min" + "away" em linhas consecutivas): só conta se essa linha não tiver minutos nem distância.
        val lb = lineBounds(text, p.start, p.end)
        if (lb.first > 0) {
            // Both bounds are the newline just before the pair's line, which selects the whole
            // previous line.
            val prevLine = text.substring(lineBounds(text, lb.first - 1, lb.first - 1))
            if (!DURATION.containsMatchIn(prevLine) && !DISTANCE.containsMatchIn(prevLine)) {
                kindOf(prevLine)?.let { return it }
            }
        }
        return Kind.UNKNOWN
    }

    private fun kindOf(line: String): Kind? {
        val pickup = PICKUP_KW.containsMatchIn(line)
        val trip = TRIP_KW.containsMatchIn(line)
        // A line with both pickup and trip keywords is ambiguous and gives no kind.
        return when {
            pickup && !trip -> Kind.PICKUP
            trip && !pickup -> Kind.TRIP
            else -> null
        }
    }
}
