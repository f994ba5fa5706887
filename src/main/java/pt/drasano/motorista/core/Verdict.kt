package pt.drasano.motorista.core

/**
 * Veredicto da análise. O [id] é o valor gravado (go/warn/no);
 * [label] e [icon] são o texto e o símbolo mostrados.
 */
enum class Verdict(val id: String, val label: String, val icon: String) {
    /**
     * The id strings are what gets stored; changing one makes existing records read back as NO.
     */
    GO("go", "Compensa", "✓"),
    WARN("warn", "Atenção", "!"),
    NO("no", "Não compensa", "✕");

    companion object {
        /** `Verdict.fromId("go")`, ou `NO` para ids desconhecidos. */
        fun fromId(id: String?): Verdict = entries.find { it.id == id } ?: NO
    }
}
