package pt.drasano.motorista.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import pt.drasano.motorista.core.CalcResult
import pt.drasano.motorista.core.OfferData
import pt.drasano.motorista.core.Platform
import pt.drasano.motorista.core.Verdict
import java.io.File
import java.util.UUID

/**
 * Persistência em ficheiros JSON na pasta privada.
 *
 * - `recent_offers.json`: historial local (últimas 30) — sempre gravado.
 * - `pending_offers.json`: fila de envio (até 3000) — só quando pedido.
 */
class OfferStore(context: Context) {

    private val dir = context.applicationContext.filesDir
    private val recentFile = File(dir, "recent_offers.json")
    private val pendingFile = File(dir, "pending_offers.json")

    /**
     * Grava no historial local e, se [queueForSync], também na fila de sync.
     * O `id` de cada item da fila é gerado neste ponto.
     */
    fun add(
        offer: OfferData,
        result: CalcResult,
        headline: String,
        details: String,
        queueForSync: Boolean,
    ) {
        // Read once so the history entry and the queued entry carry the same ts.
        val ts = System.currentTimeMillis()
        synchronized(LOCK) {
            val recent = read(recentFile)
            recent.put(
                JSONObject()
                    .put("ts", ts)
                    .put("platform", offer.platform.id)
                    .put("product", offer.product ?: "")
                    .put("price", offer.price)
                    .put("verdict", result.verdict.id)
                    .put("headline", headline)
                    .put("details", details),
            )
            // The new entry is appended last, then the history is trimmed to the 30 newest.
            write(recentFile, tail(recent, MAX_RECENT))

            if (queueForSync) {
                val pending = read(pendingFile)
                pending.put(
                    JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("ts", ts)
                        .put("platform", offer.platform.id)
                        .put("product", offer.product ?: "")
                        .put("price", offer.price)
                        .put("pickupMin", offer.pickupMin)
                        .put("pickupKm", offer.pickupKm)
                        .put("tripMin", offer.tripMin)
                        .put("tripKm", offer.tripKm)
                        .apply {
                            // Só gravado quando a classificação do passageiro existe.
                            offer.passengerRating?.let { put("passengerRating", it) }
                        }
                        .put("verdict", result.verdict.id),
                )
                // A full queue drops its oldest unsent items: 3001 entries keep indexes 1 to 3000.
                write(pendingFile, tail(pending, MAX_PENDING))
            }
        }
    }

    /** Historial local completo, do mais recente para o mais antigo. */
    fun recent(): List<RecentOffer> = synchronized(LOCK) {
        val arr = read(recentFile)
        (arr.length() - 1 downTo 0).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            RecentOffer(
                ts = o.optLong("ts"),
                platform = Platform.fromId(o.optString("platform")) ?: Platform.UBER,
                product = o.optString("product").ifBlank { null },
                price = o.optDouble("price"),
                verdict = Verdict.fromId(o.optString("verdict")),
                headline = o.optString("headline"),
                details = o.optString("details"),
            )
        }
    }

    fun pendingCount(): Int = synchronized(LOCK) { read(pendingFile).length() }

    /** Cópia dos primeiros [max] itens da fila, sem remover. */
    fun peekPending(max: Int): JSONArray = synchronized(LOCK) {
        val arr = read(pendingFile)
        val out = JSONArray()
        // Items come from a fresh parse, so editing them does not touch the file; a max beyond the
        // queue length returns all of it.
        for (i in 0 until minOf(max, arr.length())) out.put(arr.get(i))
        out
    }

    /** Remove da fila os itens cujo `id` está em [ids]. */
    fun removePending(ids: Set<String>) = synchronized(LOCK) {
        val arr = read(pendingFile)
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are dropped when the queue is rewritten.
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") !in ids) kept.put(o)
        }
        write(pendingFile, kept)
    }

    fun clearPending(): Boolean = synchronized(LOCK) { pendingFile.delete() }

    /** Apaga tudo; devolve o resultado de apagar o historial local. */
    fun clearAll(): Boolean = synchronized(LOCK) {
        pendingFile.delete()
        recentFile.delete()
    }

    // --- ficheiros JSON ----------------------------------------------

    private fun read(f: File): JSONArray {
        if (!f.exists()) return JSONArray()
        return try {
            // Any parse failure reads as empty, and the next write then replaces the damaged file
            // with just the new item.
            JSONArray(f.readText())
        } catch (_: Throwable) {
            JSONArray()   // Ficheiro corrompido — recomeça vazio.
        }
    }

    private fun write(f: File, arr: JSONArray) {
        // Escrita via ficheiro temporário + rename.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(f)
    }

    /** JSONArray com no máximo os [max] itens mais recentes. */
    private fun tail(arr: JSONArray, max: Int): JSONArray {
        // Within the limit the same array is returned, not a copy.
        if (arr.length() <= max) return arr
        val out = JSONArray()
        for (i in (arr.length() - max) until arr.length()) out.put(arr.get(i))
        return out
    }

    companion object {
        /** Historial local e fila de sync limitados. */
        private const val MAX_RECENT = 30
        private const val MAX_PENDING = 3000
        private val LOCK = Any()
    }
}
