/*
 * Shows one dialog that switches between creating an account and signing in, checks the typed
 * name, email and password, and sends them to AccountSync with a callback. On success the callback
 * closes the dialog and passes the account name to onDone; on failure it shows a message and may
 * change the mode. The mutable signup flag is the shared state: the switch button, the consent box
 * and the error path change or read it, and applyMode redraws titles, button text, visibility and
 * enablement from it. The positive button is wired inside the show listener because getButton only
 * returns it once the dialog is shown. A separate dialog helps with a forgotten password, using a
 * saved support email or one fetched from the server.
 */
package pt.drasano.motorista.ui

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import pt.drasano.motorista.R
import pt.drasano.motorista.data.Settings
import pt.drasano.motorista.net.AccountSync
import pt.drasano.motorista.net.ApiException

/**
 * Diálogo criar conta / entrar.
 */
class AccountDialog(
    private val activity: AppCompatActivity,
    private val settings: Settings,
    private val linkServer: String? = null,
    startSignup: Boolean? = null,
    /** (nome da conta, se foi criação de conta nova) */
    private val onDone: (name: String, isSignup: Boolean) -> Unit,
) {
    /**
     * With startSignup null, the mode follows the saved email: no saved email gives true
     * (sign-up), a saved email gives false (sign-in).
     */
    private var signup: Boolean = startSignup ?: (settings.email == null)

    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_account, null)
        val layoutServer: TextInputLayout = view.findViewById(R.id.layout_server)
        val inputServer: TextInputEditText = view.findViewById(R.id.input_server)
        val layoutName: TextInputLayout = view.findViewById(R.id.layout_name)
        val inputName: TextInputEditText = view.findViewById(R.id.input_name)
        val inputEmail: TextInputEditText = view.findViewById(R.id.input_email)
        val layoutPassword: TextInputLayout = view.findViewById(R.id.layout_password)
        val inputPassword: TextInputEditText = view.findViewById(R.id.input_password)
        val textPrivacy: View = view.findViewById(R.id.text_privacy)
        val checkConsent: MaterialCheckBox = view.findViewById(R.id.check_consent)
        val textLoginTerms: View = view.findViewById(R.id.text_login_terms)
        val btnForgot: MaterialButton = view.findViewById(R.id.btn_forgot)
        val btnSwitch: MaterialButton = view.findViewById(R.id.btn_switch)

        // The saved email is filled in so the focus logic below can move a returning driver
        // straight to the password field.
        inputEmail.setText(settings.email ?: "")

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(" ") // substituído em applyMode
            .setView(view)
            .setPositiveButton(" ", null) // substituído
            .setNegativeButton("Cancelar", null)
            .create()

        // Os termos e a privacidade têm texto completo no site: abrimos a página certa.
        view.findViewById<MaterialButton>(R.id.btn_terms).setOnClickListener {
            // The page address is built from the server URL in settings, so these links follow the
            // configured server.
            Links.open(activity, Settings.pageUrl(serverUrl(inputServer), "/termos"))
        }
        view.findViewById<MaterialButton>(R.id.btn_privacy).setOnClickListener {
            Links.open(activity, Settings.pageUrl(serverUrl(inputServer), "/privacidade"))
        }

        btnForgot.setOnClickListener { showForgot(serverUrl(inputServer)) }

        btnSwitch.setOnClickListener {
            // Only the flag and the layout change; text already typed in the fields stays across
            // modes.
            signup = !signup
            applyMode(dialog, layoutName, textPrivacy, checkConsent, textLoginTerms, btnForgot, layoutPassword, btnSwitch)
        }

        dialog.setOnShowListener {
            // Here the buttons exist, so the positive button's title, text and enabled state set
            // by applyMode take effect.
            applyMode(dialog, layoutName, textPrivacy, checkConsent, textLoginTerms, btnForgot, layoutPassword, btnSwitch)
            // Sign-up focuses the name field; sign-in focuses the email field if it is blank,
            // otherwise the password field.
            val focusTarget = if (signup) inputName else {
                if (inputEmail.text.isNullOrBlank()) inputEmail else inputPassword
            }
            focusTarget.requestFocus()

            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Re-running applyMode on each tick keeps the positive button enabled in sign-up mode
            // only while consent is checked.
            checkConsent.setOnCheckedChangeListener { _, _ ->
                applyMode(dialog, layoutName, textPrivacy, checkConsent, textLoginTerms, btnForgot, layoutPassword, btnSwitch)
            }

            // Setting the listener on the button itself replaces the dialog's default click
            // handling, so the dialog stays open when validation fails or a request is running.
            positive.setOnClickListener {
                // Name and email are trimmed but the password is not, so spaces count towards its
                // length.
                val name = inputName.text?.toString()?.trim().orEmpty()
                val email = inputEmail.text?.toString()?.trim().orEmpty()
                val password = inputPassword.text?.toString().orEmpty()

                // The first matching case wins. For example, signing in with email "ana" and an
                // empty password reports only the email problem.
                val problem = when {
                    signup && name.isEmpty() -> "Escreva o seu nome."
                    !email.contains('@') -> "Escreva o seu email."
                    // Counts characters, so "çççç" is 4 and fails. Because this check comes first,
                    // an empty sign-up password gets this message, not the one below.
                    signup && password.length < 8 -> "A palavra-passe tem de ter pelo menos 8 caracteres."
                    password.isEmpty() -> "Escreva a palavra-passe."
                    else -> null
                }
                if (problem != null) {
                    Toast.makeText(activity, problem, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Disabling the button stops a second request while one is running; the error path
                // turns it back on through applyMode.
                positive.isEnabled = false
                // The switch button still works while the request runs, so the mode at submit time
                // is kept for onDone.
                val wasSignup = signup
                val callback: (Result<String>) -> Unit = { result ->
                    result.getOrNull()?.let { accountName ->
                        dialog.dismiss()
                        onDone(accountName, wasSignup)
                    }
                    result.exceptionOrNull()?.let { e ->
                        applyMode(dialog, layoutName, textPrivacy, checkConsent, textLoginTerms, btnForgot, layoutPassword, btnSwitch)
                        val message = when {
                            // On "email_taken" the form moves to sign-in mode, so the same email
                            // and a password can be sent again.
                            e is ApiException && e.code == "email_taken" -> {
                                // Passa a entrar em vez de deixar o motorista falhar outra vez.
                                signup = false
                                applyMode(dialog, layoutName, textPrivacy, checkConsent, textLoginTerms, btnForgot, layoutPassword, btnSwitch)
                                "Já existe uma conta com este email: entre com a sua palavra-passe."
                            }
                            // The server's message is shown with its first letter capitalised,
                            // e.g. "wrong password" becomes "Wrong password"; a null message
                            // becomes an empty toast.
                            e is ApiException -> (e.message ?: "")
                                .replaceFirstChar { it.uppercase() }
                            else -> "Sem ligação ao servidor. Confirme a internet e tente de novo."
                        }
                        // Ao entrar, limpa a palavra-passe para nova tentativa.
                        if (!signup) inputPassword.setText("")
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    }
                }
                if (signup) {
                    AccountSync.signup(activity, serverUrl(inputServer), name, email, password, callback)
                } else {
                    AccountSync.login(activity, serverUrl(inputServer), email, password, callback)
                }
            }
        }

        dialog.show()
    }

    /**
     * The address is read from settings on each call.
     */
    private fun serverUrl(inputServer: TextInputEditText): String =
        settings.serverUrl

    /**
     * The layout is redrawn from the signup flag alone, so calling this any number of times gives
     * the same result.
     */
    private fun applyMode(
        dialog: AlertDialog,
        layoutName: TextInputLayout,
        textPrivacy: View,
        checkConsent: MaterialCheckBox,
        textLoginTerms: View,
        btnForgot: MaterialButton,
        layoutPassword: TextInputLayout,
        btnSwitch: MaterialButton,
    ) {
        dialog.setTitle(if (signup) "Criar conta" else "Entrar")
        // The ?. skips the button when getButton returns null, which happens before the dialog is
        // shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.text = if (signup) "Criar conta" else "Entrar"
        // In sign-in mode the button is always enabled; in sign-up mode it is enabled only when
        // consent is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
            !signup || checkConsent.isChecked

        // These two values are always opposite, so exactly one of the two view groups is visible.
        val visibleSignupOnly = if (signup) View.VISIBLE else View.GONE
        val visibleLoginOnly = if (signup) View.GONE else View.VISIBLE

        layoutName.visibility = visibleSignupOnly
        textPrivacy.visibility = visibleSignupOnly
        checkConsent.visibility = visibleSignupOnly
        textLoginTerms.visibility = visibleLoginOnly
        btnForgot.visibility = visibleLoginOnly
        // The hint matches the 8-character check applied on submit in sign-up mode.
        layoutPassword.helperText = if (signup) "Pelo menos 8 caracteres" else null
        btnSwitch.text = if (signup) "Já tem conta? Entrar" else "Ainda não tem conta? Criar conta"
    }

    private fun showForgotDialog(address: String?) {
        // A null address gives the generic text that points to the site, and no button to write an
        // email.
        val message = if (address != null) {
            "Escreva para $address a partir do email da sua conta, a pedir uma palavra-passe nova. " +
                "Respondemos o mais depressa possível."
        } else {
            "Escreva-nos a partir do email da sua conta, a pedir uma palavra-passe nova. " +
                "O contacto está no fundo do site."
        }
        val b = MaterialAlertDialogBuilder(activity)
            .setTitle("Esqueceu-se da palavra-passe?")
            .setMessage(message)
            .setNegativeButton("Fechar", null)
        // The "Escrever email" action is offered only when there is an address to send to.
        if (address != null) {
            b.setPositiveButton("Escrever email") { _, _ ->
                Links.email(activity, address, "Palavra-passe da DrasaNo")
            }
        }
        b.show()
    }

    private fun showForgot(serverUrl: String) {
        // Usa o email de suporte guardado; se não houver, pergunta ao servidor.
        val saved = settings.supportEmail
        if (saved != null) {
            showForgotDialog(saved)
            return
        }
        // If the fetch fails, getOrNull gives null, so the driver still sees the dialog with the
        // generic text.
        AccountSync.fetchInfo(activity, serverUrl) { info ->
            showForgotDialog(info.getOrNull())
        }
    }
}
