package pt.drasano.motorista.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings.Secure
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import pt.drasano.motorista.core.Access
import pt.drasano.motorista.core.Calculator
import pt.drasano.motorista.core.Format
import pt.drasano.motorista.core.OfferData
import pt.drasano.motorista.core.OfferParser
import pt.drasano.motorista.core.Platform
import pt.drasano.motorista.core.Verdict
import pt.drasano.motorista.data.DiagnosticLog
import pt.drasano.motorista.data.OfferStore
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.net.AccountSync

/**
 * Leitor de ofertas: lê o texto do ecrã das apps de motorista de [Platform] e, só com acesso
 * ([Access.OK]), analisa cada oferta, avisa por cima do ecrã e por voz, guarda-a no historial e
 * pede a sincronização. A mesma oferta, enquanto fica no ecrã, só é anunciada uma vez.
 */
class OfferReaderService : AccessibilityService(), TextToSpeech.OnInitListener {

    private lateinit var settings: Settings
    private var tts: TextToSpeech? = null
    private val main = Handler(Looper.getMainLooper())
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var alert: View? = null
    /** A última oferta anunciada; volta a null quando o ecrã deixa de mostrar uma oferta. */
    private var lastOffer: OfferData? = null

    override fun onCreate() {
        super.onCreate()
        settings = Settings(this)
        tts = TextToSpeech(this, this)
        running = this
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts?.language = Format.PT
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        if (Platform.fromPackage(pkg) == null) return
        val texts = mutableListOf<String>()
        collect(rootInActiveWindow ?: return, texts)
        analyse(pkg, texts)
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        running = null
        removeAlert()
        tts?.shutdown()
        super.onDestroy()
    }

    private fun collect(node: AccessibilityNodeInfo, out: MutableList<String>) {
        node.text?.toString()?.let(out::add)
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, out) }
    }

    /**
     * Analisa os textos de um ecrã de [pkg] e devolve o que daí resultou. Com [sample] (o botão
     * de teste do ecrã principal), avisa sem guardar a oferta nem a comparar com a anterior.
     */
    fun analyse(pkg: String, texts: List<String>, sample: Boolean = false): String {
        val outcome = outcome(pkg, texts, sample)
        if (settings.diagnostic) DiagnosticLog(this).record(pkg, texts, outcome)
        return outcome
    }

    private fun outcome(pkg: String, texts: List<String>, sample: Boolean): String {
        val platform = Platform.fromPackage(pkg) ?: return "outra app"
        val access = settings.access()
        if (access != Access.OK) return "sem acesso ($access)"
        val offer = OfferParser.parse(platform, texts)
        if (offer == null) {
            if (!sample) lastOffer = null
            return "sem oferta"
        }
        if (!sample && offer == lastOffer) return "oferta já anunciada"
        val config = settings.costConfig() ?: return "sem custos"
        if (!sample) lastOffer = offer
        val result = Calculator.calculate(config, settings.consumption(), offer)
        val headline = Format.headline(result)
        val details = Format.details(result)
        if (settings.overlayEnabled) {
            showAlert(result.verdict, headline, details, Format.source(offer, config))
        }
        if (settings.voiceEnabled) {
            tts?.speak(Format.speech(offer, result, settings.speechParts, config),
                TextToSpeech.QUEUE_FLUSH, null, "oferta")
        }
        if (!sample) {
            OfferStore(this).add(offer, result, headline, details, queueForSync = settings.shareOffers)
            AccountSync.syncSoon(this)
        }
        return "${result.verdict.label}: $headline"
    }

    private fun showAlert(verdict: Verdict, headline: String, details: String, source: String) {
        removeAlert()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(COLORS.getValue(verdict))
            listOf("${verdict.icon} ${verdict.label}", headline, details, source).forEachIndexed { i, line ->
                addView(TextView(context).apply {
                    text = line
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = if (i < 2) 22f else 15f
                })
            }
            setOnClickListener { removeAlert() }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }
        windowManager.addView(view, params)
        alert = view
        main.postDelayed({ if (alert === view) removeAlert() }, settings.overlaySeconds * 1000L)
    }

    private fun removeAlert() {
        alert?.let { windowManager.removeView(it) }
        alert = null
    }

    companion object {
        /** Verde, âmbar e vermelho, com texto branco legível. */
        private val COLORS = mapOf(
            Verdict.GO to 0xFF1B7F3B.toInt(),
            Verdict.WARN to 0xFFB26A00.toInt(),
            Verdict.NO to 0xFFB3261E.toInt(),
        )

        /** O leitor a correr, para o botão de teste do ecrã principal; null quando está desligado. */
        var running: OfferReaderService? = null
            private set

        /** Se o leitor está ligado nas definições de acessibilidade do sistema. */
        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, OfferReaderService::class.java)
            return Secure.getString(context.contentResolver, Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .orEmpty().split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
