package pt.drasano.motorista.net

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import pt.drasano.motorista.data.OfferStore
import pt.drasano.motorista.data.Settings

/**
 * Ponte entre a app e a conta no servidor. Coordena, em segundo plano:
 *
 *  - **início de sessão / criação de conta** ([login], [signup]);
 *  - **sincronização** ([syncSoon]) — a configuração pendente, a conta/veto,
 *    o envio em lotes das ofertas pendentes (só se a partilha está ligada) e
 *    o resumo;
 *  - **fim de sessão / eliminação** ([logout], [deleteAccount]).
 *
 * Todas as chamadas-rede correm numa thread única; os callbacks voltam à
 * thread principal. Os escutadores são avisados quando o estado muda.
 *
 * Um 401 no meio da sincronização significa que a sessão deixou de existir:
 * a sessão local é terminada de imediato, sem envio de logout.
 */
object AccountSync {
    private const val TAG = "AccountSync"

    /** Ofertas por pedido quando se esvazia a fila de pendentes. */
    private const val BATCH = 200

    /** Idade do cache de configuração a partir da qual a sync o renova. */
    private const val CONFIG_MAX_AGE_MS = 15 * 60 * 1000L

    /** Quantos dias o resumo olha para trás. */
    const val STATS_DAYS = 7

    /** Mensagem quando o servidor já não reconhece a sessão. */
    const val SESSION_ENDED =
        "A sessão terminou: entrou com esta conta noutro telemóvel, ou a sessão foi terminada no servidor. Entre de novo."

    /**
     * A single thread runs login, sync, logout and deletion one at a time, in order, so they never
     * overlap on Settings or OfferStore.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Há já uma rodada de sincronização em fila (no máx. uma em fila). */
    private val queued = AtomicBoolean(false)

    /** Escutadores a avisar, na thread principal, sempre que o estado da conta
     *  muda. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(l: () -> Unit) = listeners.add(l)
    fun removeListener(l: () -> Unit) = listeners.remove(l)

    private fun notifyChanged() = main.post {
        listeners.forEach { it() }
    }

    /** "Fabricante Modelo" do aparelho — nome legível da sessão no servidor. */
    private fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Inicia sessão com email+password.
     *
     * `done` recebe `Result<nome da conta>` na thread PRINCIPAL.
     */
    fun login(
        context: Context,
        serverUrl: String,
        email: String,
        password: String,
        done: (Result<String>) -> Unit,
    ) = startSession(context, serverUrl, done) { api ->
        api.login(email.trim(), password, deviceName())
    }

    /**
     * Cria conta e inicia sessão.
     *
     * `done` recebe `Result<nome da conta>` na thread PRINCIPAL.
     */
    fun signup(
        context: Context,
        serverUrl: String,
        name: String,
        email: String,
        password: String,
        done: (Result<String>) -> Unit,
    ) = startSession(context, serverUrl, done) { api ->
        api.signup(name.trim(), email.trim(), password, deviceName())
    }

    /** Faz a chamada de rede ([call]: login ou signup → token + resposta) fora da
     *  thread principal e, em caso de sucesso, guarda a sessão e arranca a
     *  sincronização. Se mudou o servidor ou a conta, a fila pendente é limpa.
     *  `done` recebe o nome da conta na thread PRINCIPAL. */
    private fun startSession(
        context: Context,
        serverUrl: String,
        done: (Result<String>) -> Unit,
        call: (Api) -> Pair<String, JSONObject>,
    ) {
        val appContext = context.applicationContext
        executor.execute {
            val result = runCatching {
                val url = Api.normalizeUrl(serverUrl)
                val (token, response) = call(Api(url))
                val s = Settings(appContext)
                val email = response.optJSONObject("account")?.optString("email") ?: ""
                val previousUrl = s.storedServerUrl
                val previousEmail = s.email
                // Pending offers are dropped when the server URL or the account email changes, so
                // they are never sent to another account. If the response has no email, it is
                // compared as "", so any stored email counts as a change.
                if ((previousUrl != null && Api.normalizeUrl(previousUrl) != url)
                    || (previousEmail != null && !previousEmail.equals(email, ignoreCase = true))
                ) OfferStore(appContext).clearPending()
                s.saveLogin(url, token, response)
                s.markServerOk()
                response.optJSONObject("account")?.optString("name") ?: ""
            }
            // `done` is posted before `notifyChanged` posts, so on the main thread the caller's
            // callback runs before the listeners.
            main.post { done(result) }
            notifyChanged()
            // Only a successful login or signup starts a sync. A failure leaves the stored session
            // untouched.
            if (result.isSuccess) syncSoon(appContext)
        }
    }

    /**
     * Termina a sessão: limpa a sessão local e a fila pendente já e avisa o
     * servidor (best-effort). A chamada-rede corre fora da thread chamadora e só
     * é feita se houver token; falhas só ficam no log.
     */
    fun logout(context: Context) {
        val appContext = context.applicationContext
        val s = Settings(appContext)
        // The URL and token are read before `clearSession`, because the server call after it still
        // needs them.
        val url = s.serverUrl
        val token = s.token
        // The local session ends at once, whether or not the server call succeeds.
        s.clearSession()
        OfferStore(appContext).clearPending()
        notifyChanged()
        if (token != null) executor.execute {
            runCatching { Api(url, token).logout() }
                .onFailure { Log.w(TAG, "logout: ${it.message}") }
        }
    }

    /**
     * Elimina a conta no servidor com a senha. Em caso de sucesso limpa a sessão
     * local, o e-mail guardado e todos os dados do OfferStore.
     *
     * `done` recebe `Result<Unit>` na thread PRINCIPAL.
     */
    fun deleteAccount(context: Context, password: String, done: (Result<Unit>) -> Unit) {
        val appContext = context.applicationContext
        executor.execute {
            val result: Result<Unit> = runCatching {
                val s = Settings(appContext)
                // With no token there is no network call, and `done` gets a 401 failure.
                val token = s.token
                    ?: throw ApiException(401, "Sem sessão iniciada")
                Api(s.serverUrl, token).deleteAccount(password)
                // Os dados locais seguem a conta: o e-mail sai do telemóvel também.
                s.clearSession()
                s.forgetEmail()
                OfferStore(appContext).clearAll()
            }
            main.post { done(result) }
            notifyChanged()
        }
    }

    /**
     * Pede a informação pública do servidor no URL escrito e guarda-a nas
     * preferências. Funciona antes do login.
     *
     * Devolve `Result<e-mail de suporte>` na thread PRINCIPAL. Não toca na
     * sessão nem dispara sincronização.
     */
    fun fetchInfo(context: Context, serverUrl: String, done: (Result<String>) -> Unit) {
        val appContext = context.applicationContext
        executor.execute {
            val result = runCatching {
                val s = Settings(appContext)
                s.saveInfo(Api(serverUrl).info())
                // Without an address the result is a failure, and the dialog shows its generic text.
                checkNotNull(s.supportEmail) { "Sem email de suporte" }
            }
            main.post { done(result) }
        }
    }

    /**
     * Pede uma sincronização em segundo plano: aplica a configuração pendente,
     * confere a conta/veto, envia ofertas pendentes (se a partilha está ligada)
     * e renova o resumo quando precisar. Pedidos enquanto já há uma rodada em
     * fila não se acumulam. No fim avisa os escutadores.
     *
     * **Veto do dispositivo**: se o servidor indica bloqueio, marca-o localmente.
     */
    fun syncSoon(context: Context, forceConfig: Boolean = false) {
        // Only the first caller queues a round; later calls return until the queued task starts
        // running and resets the flag.
        if (!queued.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        executor.execute {
            // The flag is cleared before the round runs, not after, so a request that arrives
            // mid-round queues one more round and its changes are not missed.
            queued.set(false)
            runCatching { syncNow(appContext, forceConfig) }
                .onFailure { Log.w(TAG, "sincronização falhou: ${it.message}") }
            notifyChanged()
        }
    }

    /** Uma rodada de sincronização. Lança exceção se algo falhar. */
    private fun syncNow(context: Context, forceConfig: Boolean) {
        val s = Settings(context)
        val token = s.token ?: return          // desconectado
        val api = Api(s.serverUrl, token)
        val pending = OfferStore(context)
        try {
            // 1. Configuração pendente primeiro. Se o servidor a recusa por
            // validação (400), é arquivada sem resposta; outros erros propagam.
            s.pendingConfig()?.let { pendingConfig ->
                try {
                    s.finishPendingConfig(pendingConfig, api.saveConfig(pendingConfig.config, pendingConfig.vehicle))
                } catch (error: ApiException) {
                    if (error.status != 400) throw error
                    // A 400 means the server rejected the config. Passing null archives it without
                    // a response, so it is not retried forever.
                    s.finishPendingConfig(pendingConfig, null)
                }
                s.markServerOk()
            }
            // 2. Conta/veto (+ cache de configuração), quando pedido, quando
            // bloqueado ou quando a cache ultrapassou os 15 min.
            val now = System.currentTimeMillis()
            // While blocked, every round refetches the account, so a lifted block is seen on the
            // next sync.
            if (forceConfig || s.blocked || now - s.lastConfigFetch > CONFIG_MAX_AGE_MS) {
                s.saveAccount(api.config())
                s.markServerOk()                 // 2xx → o servidor está vivo
            }
            // 3. Ofertas pendentes — só com partilha ligada. Em lotes de até 200
            // até a fila ficar vazia; uma falha pára a rodada e mantém o que
            // restou para a próxima.
            if (s.shareOffers) while (true) {
                // Each round takes up to 200 offers. For example, 450 pending go out as 200, 200
                // and 50, and the short last batch ends the loop.
                val batch = pending.peekPending(BATCH)
                if (batch.length() == 0) break
                api.sendOffers(batch)
                s.markServerOk()                 // 2xx → o servidor aceitou
                val sentIds = (0 until batch.length())
                    .map { batch.getJSONObject(it).getString("id") }
                // Only the ids that were sent are removed. If `sendOffers` throws, the batch stays
                // queued for the next round.
                pending.removePending(sentIds.toSet())
                s.markSynced()
                // A full batch of 200 may mean more are waiting. If exactly 200 were left, the
                // next peek is empty and the loop ends there.
                if (batch.length() < BATCH) break
            }
            // 4. Resumo — renova se pedido ou cache velha.
            if (forceConfig || now - s.lastStatsFetch > CONFIG_MAX_AGE_MS)
                s.saveStats(STATS_DAYS, api.stats(STATS_DAYS))
        } catch (e: ApiException) {
            // A block takes priority over a 401: the device is marked blocked and the session is
            // kept.
            if (e.isBlocked) {
                s.markBlocked()
            } else if (e.status == 401) {
                // Sessão terminada no servidor (p.ex. outro aparelho fez login).
                // Não tentamos revogar — o token já não vale.
                s.clearSession(SESSION_ENDED)
                pending.clearPending()
            }
            // The error is rethrown so the round ends here and `syncSoon` logs it. Later steps are
            // skipped.
            throw e
        }
    }
}
