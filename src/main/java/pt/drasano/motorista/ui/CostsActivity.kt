/*
 * Edits the driver's cost settings and vehicle through a form built at runtime, seeded from the
 * values stored in Settings. Each numeric field is registered under a string key in two maps (the
 * editor and its layout), which read() uses to rebuild a CostConfig and Vehicle on top of the
 * loaded snapshot. Every edit triggers updateExample, which recalculates a fixed sample offer with
 * the current values. Saving reads strictly, then runs Limits.check, stores locally and asks
 * AccountSync to sync. Leaving compares a lenient read with the snapshot to decide whether to ask
 * about unsaved changes.
 */
package pt.drasano.motorista.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import pt.drasano.motorista.core.Access
import pt.drasano.motorista.core.Calculator
import pt.drasano.motorista.core.CostConfig
import pt.drasano.motorista.core.Format
import pt.drasano.motorista.core.Limits
import pt.drasano.motorista.core.OfferData
import pt.drasano.motorista.core.Platform
import pt.drasano.motorista.core.Vehicle
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.databinding.ActivityCostsBinding
import pt.drasano.motorista.net.AccountSync

/**
 * Ecrã dos custos: edição do carro, da energia, das comissões, dos outros custos e das metas
 * (margem e regra). Constrói o formulário em código; um campo sem número válido mostra o erro no
 * próprio campo e um valor fora dos limites dá uma mensagem. Mostra um exemplo de cálculo ao vivo;
 * guarda em [Settings] e pede a [AccountSync] que sincronize. Não há gravação automática: há o
 * botão Guardar, e sair com alterações por guardar pergunta o que fazer
 * (guardar/descartar/continuar a editar).
 */
class CostsActivity : AppCompatActivity() {

    private lateinit var b: ActivityCostsBinding
    private lateinit var settings: Settings
    /**
     * Snapshot loaded in onCreate, used both as the fallback for unreadable fields in read() and
     * as the baseline leave() compares against.
     */
    private lateinit var initial: Pair<CostConfig, Vehicle>
    /**
     * Keyed by the same strings as layouts; read() uses getValue, so reading a key that number()
     * never registered throws.
     */
    private val numbers = mutableMapOf<String, TextInputEditText>()
    private val layouts = mutableMapOf<String, TextInputLayout>()
    private lateinit var paysEnergy: MaterialSwitch
    private lateinit var rule: RadioGroup
    private lateinit var vehicleName: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        // Without a stored config the screen closes before inflating, and the return skips all
        // later setup.
        val cfg = settings.costConfig() ?: run { finish(); return }
        b = ActivityCostsBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { leave() }
        // Back presses go through leave(), so the system back and the toolbar arrow both get the
        // unsaved-changes check.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })
        initial = cfg to settings.vehicle()
        buildForm(cfg, initial.second)
        // Called explicitly because the fields get their initial text before their watchers are
        // attached, so building the form fills in no example.
        updateExample()
        val suspended = settings.access() == Access.BLOCKED
        // Only the first matching branch runs, so a suspended account never shows the pending-sync
        // notice.
        when {
            suspended -> showNotice(
                "A sua conta está suspensa: não pode mudar os custos.")
            settings.configPending -> showNotice(
                "Há alterações guardadas neste telemóvel que ainda não chegaram ao servidor. " +
                    "Seguem logo que houver internet.")
        }
        // Disabling btnSave also makes leave() skip the save prompt, because leave() checks
        // isEnabled first.
        if (suspended) { // conta suspensa: o formulário fica só de leitura
            setEnabled(b.form, false)
            b.btnSave.isEnabled = false
        }
        b.btnSave.setOnClickListener { save() }
    }

    private fun buildForm(c: CostConfig, v: Vehicle) {
        section("O seu carro")
        vehicleName = textField(
            "Nome do carro (opcional)", v.name, "Por exemplo: Tesla Model 3, MG4…")
        // Consumption belongs to the Vehicle, not the CostConfig, so read() takes it from
        // baseVehicle for the fallback.
        number("consumption", "Consumo real", "kWh/100 km", v.consumptionKWhPer100km,
            "Média do computador de bordo, com inverno e autoestrada: costuma ser 10–20% acima " +
                "do anunciado.")

        section("Energia")
        number("energyPrice", "Preço médio da energia", "€/kWh", c.energyPricePerKWh,
            "Junte casa, postos e carregadores rápidos numa média.")
        number("chargingLoss", "Perdas no carregamento", "%", c.chargingLossPct,
            "Energia paga a mais do que a que chega à bateria (cerca de 10%).")

        // Not created through number(), so it is absent from numbers; read() takes isChecked
        // directly.
        paysEnergy = MaterialSwitch(this).apply {
            text = "Sou eu que pago o carregamento"
            isChecked = c.driverPaysEnergy
            setOnCheckedChangeListener { _, _ -> updateExample() }
        }
        b.form.addView(paysEnergy, matchWidth(4))

        section("Comissões e outros custos")
        number("fleetFee", "Comissão da frota", "%", c.fleetFeePct,
            "O que o seu parceiro de frota fica do valor; 0 se trabalha em nome individual.")
        number("extraCost", "Outros custos", "€/km", c.driverExtraCostPerKm,
            "Pneus, manutenção, seguro ou aluguer do carro, divididos pelos km.")
        // A platform missing from the stored map is shown as 0.
        number("feeUber", "Comissão Uber sobre o valor", "%",
            c.platformFeePct["uber"] ?: 0.0, null)
        number("feeBolt", "Comissão Bolt sobre o valor", "%",
            c.platformFeePct["bolt"] ?: 0.0,
            "Deixe as comissões das plataformas a 0 se a oferta já mostrar o que recebe.")

        section("Metas")
        number("goalHour", "Meta por hora", "€/h", c.goalPerHour, "Líquido. 0 desliga esta meta.")
        number("goalKm", "Meta por km", "€/km", c.goalPerKm, "Líquido. 0 desliga esta meta.")
        number("margin", "Margem de «Atenção»", "%", c.attentionMarginPct,
            "Até esta percentagem abaixo da meta, o aviso é amarelo (Atenção) em vez de vermelho.")
        b.form.addView(TextView(this).apply {
            text = "A oferta compensa quando cumpre"
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        }, matchWidth(12))
        // Each button's tag holds its rule constant, which read() takes from the checked button;
        // generated ids are needed for check() and checkedRadioButtonId to work.
        rule = RadioGroup(this).apply {
            addView(MaterialRadioButton(context).apply {
                id = View.generateViewId(); text = "todas as metas"; tag = CostConfig.GOAL_RULE_ALL
            })
            addView(MaterialRadioButton(context).apply {
                id = View.generateViewId(); text = "pelo menos uma meta"; tag = CostConfig.GOAL_RULE_ANY
            })
            // Only an exact GOAL_RULE_ANY selects the second button; any other stored value,
            // including an unknown one, selects "all goals".
            check(children.first {
                it.tag == if (c.goalRule == CostConfig.GOAL_RULE_ANY) CostConfig.GOAL_RULE_ANY else CostConfig.GOAL_RULE_ALL
            }.id)
            setOnCheckedChangeListener { _, _ -> updateExample() }
        }
        b.form.addView(rule, matchWidth())
        number("minRating", "Nota mínima do passageiro", null, c.minPassengerRating,
            "Abaixo desta nota, a oferta não compensa. 0 = sem filtro.")
    }

    private fun section(title: String) {
        b.form.addView(TextView(this).apply {
            text = title
            setTextAppearance(com.google.android.material.R.style.
                TextAppearance_Material3_TitleMedium)
            setTextColor(com.google.android.material.color.MaterialColors.getColor(
                this, com.google.android.material.R.attr.colorPrimary))
        }, matchWidth(24))
    }

    /**
     * The name field is capped at 40 characters and is not stored in the maps; the caller keeps
     * the returned editor in vehicleName.
     */
    private fun textField(label: String, value: String, helper: String): TextInputEditText {
        val layout = TextInputLayout(this).apply { hint = label; helperText = helper }
        val edit = TextInputEditText(layout.context).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(value)
            filters = arrayOf(android.text.InputFilter.LengthFilter(40))
            addTextChangedListener(object : android.text.TextWatcher {
                override fun afterTextChanged(s: android.text.Editable?) = updateExample()
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        layout.addView(edit)
        b.form.addView(layout, matchWidth(8))
        return edit
    }

    private fun number(key: String, label: String, suffix: String?, value: Double, helper: String?) {
        val layout = TextInputLayout(this).apply {
            hint = label; suffixText = suffix; helperText = helper
        }
        val edit = TextInputEditText(layout.context).apply {
            // Both comma and dot are accepted so either decimal separator can be typed; turning
            // the text into a number is left to Limits.parse.
            keyListener = android.text.method.DigitsKeyListener.getInstance("0123456789,.")
            setRawInputType(android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
            // setText runs before the watcher is added, so the initial value neither clears an
            // error nor triggers updateExample.
            setText(Format.plain(value))
            addTextChangedListener(object : android.text.TextWatcher {
                override fun afterTextChanged(s: android.text.Editable?) {
                    // Any edit removes an error message left on this field by a strict read.
                    layout.error = null
                    updateExample()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        layout.addView(edit)
        b.form.addView(layout, matchWidth(8))
        numbers[key] = edit
        layouts[key] = layout
    }

    /**
     * The top margin is given in dp and converted to pixels, e.g. 24 dp at density 2.0 gives 48
     * px; the float result is truncated by toInt.
     */
    private fun matchWidth(top: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, top.toFloat(), resources.displayMetrics
        ).toInt()
    }

    private fun showNotice(text: String) {
        b.notice.text = text
        b.notice.visibility = View.VISIBLE
    }

    /**
     * Recurses through the whole tree, so every field, switch and radio button inside the form is
     * disabled.
     */
    private fun setEnabled(v: View, enabled: Boolean) {
        v.isEnabled = enabled
        if (v is ViewGroup) v.children.forEach { setEnabled(it, enabled) }
    }

    /** Lê os campos; com [strict], null se algum não tiver um número válido (o erro fica no campo). */
    private fun read(strict: Boolean): Pair<CostConfig, Vehicle>? {
        // Fields that fail to parse fall back to these loaded values, so a lenient read always
        // yields a complete config.
        val (base, baseVehicle) = initial
        var ok = true
        fun n(key: String, fallback: Double): Double {
            val raw = Limits.parse(numbers.getValue(key).text?.toString())
            if (raw == null) {
                // Validation continues after a bad field, so one strict read marks every invalid
                // field at once instead of stopping at the first.
                if (strict) { layouts[key]?.error = "Escreva um número"; ok = false }
                return fallback
            }
            return raw
        }
        val config = base.copy(
            energyPricePerKWh = n("energyPrice", base.energyPricePerKWh),
            chargingLossPct = n("chargingLoss", base.chargingLossPct),
            driverPaysEnergy = paysEnergy.isChecked,
            driverExtraCostPerKm = n("extraCost", base.driverExtraCostPerKm),
            fleetFeePct = n("fleetFee", base.fleetFeePct),
            platformFeePct = mapOf(
                "uber" to n("feeUber", base.platformFeePct["uber"] ?: 0.0),
                "bolt" to n("feeBolt", base.platformFeePct["bolt"] ?: 0.0)
            ),
            goalPerHour = n("goalHour", base.goalPerHour),
            goalPerKm = n("goalKm", base.goalPerKm),
            attentionMarginPct = n("margin", base.attentionMarginPct),
            goalRule = (rule.findViewById<View>(rule.checkedRadioButtonId)?.tag as? String) ?: CostConfig.GOAL_RULE_ALL,
            minPassengerRating = n("minRating", base.minPassengerRating)
        )
        // A null name becomes an empty string, and surrounding spaces are trimmed before comparing
        // or saving.
        val vehicle = Vehicle(
            name = vehicleName.text?.toString()?.trim() ?: "",
            consumptionKWhPer100km = n("consumption", baseVehicle.consumptionKWhPer100km),
        )
        // With strict = false, ok never changes, so the result is never null; only strict reads
        // can return null.
        return if (ok) config to vehicle else null
    }

    /** Exemplo ao vivo: uma oferta UberX fixa calculada com os valores do formulário. */
    private fun updateExample() {
        // read() touches rule, so calling this before buildForm assigns it would throw
        // UninitializedPropertyAccessException.
        if (!::rule.isInitialized) return
        val (config, vehicle) = read(strict = false) ?: return
        // The sample offer is constant, so only form values change the result shown.
        val offer = OfferData(Platform.UBER, 12.4, 4.0, 1.8, 14.0, 6.2, "UberX")
        val r = Calculator.calculate(config, vehicle.consumptionKWhPer100km, offer)
        b.exampleTitle.text = "${r.verdict.icon} ${r.verdict.label} · ${Format.headline(r)}"
        b.example.text =
            "Exemplo: Uber, ${Format.eur(offer.price)}, ${Format.num(r.minTotal, 0)} min, " +
            "${Format.num(r.kmTotal)} km. Fica para si ${Format.eur(r.driverNet)} " +
            "(energia ${Format.eur(r.energyCost)})."
    }

    private fun save() {
        // The strict read comes first so invalid fields are marked and nothing else runs; range
        // checks only see numbers that parsed.
        val (config, vehicle) = read(strict = true) ?: run {
            Toast.makeText(this, "Há campos sem um número válido.", Toast.LENGTH_SHORT).show()
            return
        }
        // Limits.check returns a message for the first problem or null; any message stops the
        // save, leaving the activity open with the edits intact.
        Limits.check(config, vehicle)?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            return
        }
        // Settings are stored locally before AccountSync is asked to sync, then the screen closes.
        settings.saveLocalConfig(config, vehicle)
        AccountSync.syncSoon(this)
        Toast.makeText(this, "Guardado.", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun leave() {
        // Pair equality compares both components with the snapshot, and unreadable fields read
        // back as their initial values, so a field left unparsable with nothing else changed does
        // not trigger the prompt.
        if (b.btnSave.isEnabled && read(strict = false) != initial) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Guardar as alterações?")
                .setPositiveButton("Guardar") { _, _ -> save() }
                .setNegativeButton("Descartar") { _, _ -> finish() }
                .setNeutralButton("Continuar a editar", null)
                .show()
            return
        }
        finish()
    }
}
