package pt.drasano.motorista.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log de diagnóstico do leitor de texto do ecrã: regista o texto de todos
 * os nós lidos (`texts`) e a resposta do parser (`outcome`), para o
 * motorista poder partilhar o ficheiro.
 */
class DiagnosticLog(context: Context) {

    private val file = File(context.applicationContext.filesDir, "diagnostico.txt")
    /**
     * Starts at 0, so an entry whose key happens to hash to 0 is skipped as a repeat.
     */
    private var lastKey = 0

    /**
     * Acrescenta com dedupe: o mesmo ecrã a repetir-se não polui o log.
     * Só regista quando o conteúdo (`texts`) ou a decisão (`outcome`) mudam.
     */
    fun record(pkg: String, texts: List<String>, outcome: String) {
        synchronized(LOCK) {
            val key = (texts.joinToString("\u0001") + outcome).hashCode()
            if (key == lastKey) return
            lastKey = key
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
            val sb = StringBuilder()
            sb.append("=== ").append(ts).append(" · ").append(pkg).append('\n')
            for (t in texts) sb.append("  | ").append(t.replace('\n', ' ')).append('\n')
            sb.append("  => ").append(outcome).append("\n\n")
            file.appendText(sb.toString())
            if (file.length() > MAX_BYTES) {
                // Mantém só a metade mais recente quando excede o limite.
                val whole = file.readText()
                // Cut by characters, not bytes: 600,100 characters keep the last 300,050, which
                // may start mid-entry.
                file.writeText(whole.substring(whole.length / 2))
            }
        }
    }

    /**
     * Texto para partilhar: limitado aos últimos [SHARE_CHARS] caracteres.
     */
    fun shareText(): String = synchronized(LOCK) {
        if (!file.exists()) ""
        else file.readText().let {
            if (it.length > SHARE_CHARS) it.substring(it.length - SHARE_CHARS) else it
        }
    }

    /** Tamanho do log em bytes (0 se não existir). */
    fun size(): Long = if (file.exists()) file.length() else 0L

    fun clear() = synchronized(LOCK) {
        file.delete()
        lastKey = 0   // permite re-gravar o mesmo ecrã se for repetido.
    }

    companion object {
        /** Limite bruto do ficheiro antes de o aparar (~600 KB). */
        private const val MAX_BYTES = 600_000L

        /** Caracteres máximos no texto partilhado. */
        private const val SHARE_CHARS = 200_000

        /**
         * Shared by every instance, since they all write the same file; lastKey is still per
         * instance.
         */
        private val LOCK = Any()
    }
}
