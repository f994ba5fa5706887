package pt.drasano.motorista.core

/**
 * Estado do direito da app a usar a leitura automática de ofertas.
 */
enum class Access {
    OK,
    NO_SESSION,
    BLOCKED,
    OFFLINE_TOO_LONG; // sem confirmação do servidor há demasiado tempo

    companion object {
        /** Margem de tolerância offline antes de bloquear. */
        const val OFFLINE_GRACE_MS = 72L * 3600 * 1000  // 72 horas

        /**
         * Checks run in order: no session wins over blocked, and blocked wins over offline.
         */
        fun of(loggedIn: Boolean, blocked: Boolean, lastServerOk: Long, now: Long): Access = when {
            !loggedIn -> NO_SESSION
            blocked -> BLOCKED
            // Strict ">": exactly 72 h (259,200,000 ms) since the last server confirmation is
            // still OK.
            now - lastServerOk > OFFLINE_GRACE_MS -> OFFLINE_TOO_LONG
            else -> OK
        }
    }
}
