/*
 * Hosts the app's settings screen: the activity inflates its layout, makes the toolbar's up button
 * finish it, and puts a preference fragment in the container. The fragment wires its click
 * handlers once in onCreatePreferences: other screens, browser pages, sharing and clearing the
 * diagnostic log, and account deletion. It then recomputes in onResume which items show from login
 * state and access level. Flipping the offers-sharing switch asks AccountSync for a sync. Deletion
 * sends the typed password through AccountSync.deleteAccount and closes the activity only when
 * that call succeeds.
 */
package pt.drasano.motorista.ui

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import pt.drasano.motorista.R
import pt.drasano.motorista.core.Access
import pt.drasano.motorista.data.DiagnosticLog
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.databinding.ActivitySettingsBinding
import pt.drasano.motorista.net.AccountSync
import pt.drasano.motorista.net.Api
import pt.drasano.motorista.net.ApiException

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment, so it is kept rather than replaced by a fresh one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            val settings = Settings(requireContext())

            // The listener ignores both the old and new value, so turning the switch either on or
            // off schedules a sync; returning true lets the switch save its new state.
            findPreference<SwitchPreferenceCompat>(Settings.K_SHARE_OFFERS)?.setOnPreferenceChangeListener { _, _ ->
                // Qualquer mudança pede uma sincronização em breve.
                AccountSync.syncSoon(requireContext())
                true
            }

            findPreference<Preference>("costs")?.setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), CostsActivity::class.java))
                true
            }

            // Gestão da conta: as páginas oficiais, no browser, e o
            // apagamento de dentro da app.
            findPreference<Preference>("account_site")?.setOnPreferenceClickListener {
                Links.open(requireContext(), settings.pageUrl("/conta"))
                true
            }
            findPreference<Preference>("delete_account")?.setOnPreferenceClickListener {
                confirmDelete()
                true
            }
            findPreference<Preference>("terms")?.setOnPreferenceClickListener {
                Links.open(requireContext(), settings.pageUrl("/termos"))
                true
            }
            findPreference<Preference>("privacy")?.setOnPreferenceClickListener {
                Links.open(requireContext(), settings.pageUrl("/privacidade"))
                true
            }

            // Diagnóstico: tamanho do registo, Partilhar e Apagar.
            val log = DiagnosticLog(requireContext())
            // Local function for the share item's summary; the log size is integer-divided by
            // 1024, so a size of 1500 shows "1 KB registados" and anything below 1024 shows "0
            // KB".
            fun refreshDiagnosticSummary() {
                findPreference<Preference>("diagnostic_share")?.summary =
                    "${log.size() / 1024} KB registados"
            }
            refreshDiagnosticSummary()
            findPreference<Preference>("diagnostic_share")?.setOnPreferenceClickListener {
                val text = log.shareText()
                // Empty or whitespace-only text gets a toast instead of an empty share chooser.
                if (text.isBlank()) {
                    Toast.makeText(requireContext(), "O registo está vazio.", Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Diagnóstico DrasaNo")
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    // The chooser wrapper lets the user pick the receiving app on each share.
                    startActivity(Intent.createChooser(intent, "Partilhar registo"))
                }
                true
            }
            findPreference<Preference>("diagnostic_clear")?.setOnPreferenceClickListener {
                log.clear()
                // The summary is set straight to zero after clearing instead of re-reading the log
                // size.
                findPreference<Preference>("diagnostic_share")?.summary = "0 KB registados"
                Toast.makeText(requireContext(), "Registo apagado.", Toast.LENGTH_SHORT).show()
                true
            }

            findPreference<Preference>("about")?.summary = Api.APP_VERSION
        }

        /**
         * Visibility is set here rather than once at creation, so it follows login or access
         * changes made while another screen was in front.
         */
        override fun onResume() {
            super.onResume()
            val settings = Settings(requireContext())
            val loggedIn = settings.isLoggedIn

            // Custos só com sessão; desativados quando o acesso está bloqueado.
            findPreference<Preference>("costs")?.apply {
                isVisible = loggedIn
                // Costs can be visible yet disabled: a logged-in user whose access is BLOCKED sees
                // a greyed-out item.
                isEnabled = settings.access() != Access.BLOCKED
            }

            // Partilha e apagamento da conta só com sessão.
            findPreference<Preference>(Settings.K_SHARE_OFFERS)?.isVisible = loggedIn
            findPreference<Preference>("delete_account")?.isVisible = loggedIn
        }

        /**
         * Apagar a conta. Pede a palavra-passe dentro de um diálogo com o
         * erro à vista: um passo é irreversível e por isso leva sempre uma
         * confirmação explícita.
         */
        private fun confirmDelete() {
            val ctx = requireContext()
            val layout = TextInputLayout(ctx).apply {
                hint = "Palavra-passe"
                endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            }
            val passwordField = TextInputEditText(layout.context).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            layout.addView(passwordField)
            // Converts 24 dp to pixels; at density 2.0 the side padding is 48 px and the top
            // padding 16 px.
            val pad = (24 * resources.displayMetrics.density).toInt()
            val container = FrameLayout(ctx).apply {
                setPadding(pad, pad / 3, pad, 0)
                addView(layout)
            }
            val dialog = MaterialAlertDialogBuilder(ctx)
                .setTitle("Apagar a conta?")
                .setMessage(
                    "Apaga a conta, os custos e todas as ofertas guardadas, " +
                        "de imediato e sem volta. A app deixa de analisar ofertas."
                )
                .setView(container)
                .setPositiveButton("Apagar conta", null) // ligado abaixo, para não fechar em erro
                .setNegativeButton("Cancelar", null)
                .create()

            // Buttons exist only once the dialog is shown. This replaces the positive button's
            // default handler, which would dismiss the dialog on any tap. The dialog therefore
            // stays open on an empty password or a failed request.
            dialog.setOnShowListener {
                val confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                confirm.setOnClickListener {
                    val password = passwordField.text?.toString().orEmpty()
                    if (password.isEmpty()) {
                        layout.error = "Escreva a palavra-passe"
                        return@setOnClickListener
                    }
                    // The button is disabled while the request runs, so repeated taps cannot send
                    // a second delete; only the failure branch turns it back on.
                    confirm.isEnabled = false
                    AccountSync.deleteAccount(ctx, password) { result ->
                        result.onSuccess {
                            dialog.dismiss()
                            Toast.makeText(ctx, "Conta apagada.", Toast.LENGTH_LONG).show()
                            // If the fragment has lost its activity by the time the callback runs,
                            // activity is null and only the toast appears.
                            activity?.finish()
                        }.onFailure { error ->
                            confirm.isEnabled = true
                            // A wrong_password ApiException gets a fixed text. Any other
                            // ApiException shows its own message with the first letter
                            // capitalised, so "conta bloqueada" becomes "Conta bloqueada", and a
                            // null message yields an empty error. Every non-ApiException failure
                            // is reported as a missing connection.
                            layout.error = when {
                                error is ApiException && error.code == "wrong_password" ->
                                    "Palavra-passe errada"
                                error is ApiException ->
                                    error.message.orEmpty().replaceFirstChar { it.uppercase() }
                                else -> "Sem ligação ao servidor. Tente de novo."
                            }
                        }
                    }
                }
            }
            dialog.show()
        }
    }
}
