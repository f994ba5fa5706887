/*
 * Wraps the views of the account dialog layout in typed fields, so callers reach each button,
 * checkbox, input and label without repeated lookups. Both inflate variants build the view tree
 * and pass its root to bind, which finds every required child by resource ID and builds the
 * binding only when all fourteen are present. If any is absent, bind throws instead of returning a
 * partial binding.
 */
package pt.drasano.motorista.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pt.drasano.motorista.R;

/**
 * Instances are immutable once built, and every public field is non-null because bind checks each
 * lookup before calling the constructor.
 */
public final class DialogAccountBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnForgot;

  @NonNull
  public final MaterialButton btnPrivacy;

  @NonNull
  public final MaterialButton btnSwitch;

  @NonNull
  public final MaterialButton btnTerms;

  @NonNull
  public final MaterialCheckBox checkConsent;

  @NonNull
  public final TextInputEditText inputEmail;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputEditText inputServer;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutPassword;

  @NonNull
  public final TextInputLayout layoutServer;

  @NonNull
  public final TextView textLoginTerms;

  @NonNull
  public final TextView textPrivacy;

  /**
   * Private so that bind is the only way in, which keeps the guarantee that no field holds null.
   */
  private DialogAccountBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnForgot, @NonNull MaterialButton btnPrivacy,
      @NonNull MaterialButton btnSwitch, @NonNull MaterialButton btnTerms,
      @NonNull MaterialCheckBox checkConsent, @NonNull TextInputEditText inputEmail,
      @NonNull TextInputEditText inputName, @NonNull TextInputEditText inputPassword,
      @NonNull TextInputEditText inputServer, @NonNull TextInputLayout layoutName,
      @NonNull TextInputLayout layoutPassword, @NonNull TextInputLayout layoutServer,
      @NonNull TextView textLoginTerms, @NonNull TextView textPrivacy) {
    this.rootView = rootView;
    this.btnForgot = btnForgot;
    this.btnPrivacy = btnPrivacy;
    this.btnSwitch = btnSwitch;
    this.btnTerms = btnTerms;
    this.checkConsent = checkConsent;
    this.inputEmail = inputEmail;
    this.inputName = inputName;
    this.inputPassword = inputPassword;
    this.inputServer = inputServer;
    this.layoutName = layoutName;
    this.layoutPassword = layoutPassword;
    this.layoutServer = layoutServer;
    this.textLoginTerms = textLoginTerms;
    this.textPrivacy = textPrivacy;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attachment, so the root is created without parent layout
   * parameters and the caller must add it to a window or container itself.
   */
  @NonNull
  public static DialogAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, otherwise the addView call below fails
   * with a NullPointerException.
   */
  @NonNull
  public static DialogAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and then adds the root by hand, so the parent's layout parameters
    // are still used for inflation while attaching stays under this method's control.
    View root = inflater.inflate(R.layout.dialog_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects rootView to be the NestedScrollView root of the dialog_account layout, because the
   * constructor call casts it to that type.
   */
  @NonNull
  public static DialogAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before the lookup, so breaking out of this block leaves id
    // naming the first view not found. For example, if btn_forgot and btn_terms are both missing,
    // the error names only btn_forgot because it is checked first.
    missingId: {
      id = R.id.btn_forgot;
      // Searches the descendants of rootView for the ID and yields null when no such view exists.
      MaterialButton btnForgot = ViewBindings.findChildViewById(rootView, id);
      if (btnForgot == null) {
        break missingId;
      }

      id = R.id.btn_privacy;
      MaterialButton btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btn_switch;
      MaterialButton btnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitch == null) {
        break missingId;
      }

      id = R.id.btn_terms;
      MaterialButton btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.check_consent;
      MaterialCheckBox checkConsent = ViewBindings.findChildViewById(rootView, id);
      if (checkConsent == null) {
        break missingId;
      }

      id = R.id.input_email;
      TextInputEditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.input_name;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.input_password;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.input_server;
      TextInputEditText inputServer = ViewBindings.findChildViewById(rootView, id);
      if (inputServer == null) {
        break missingId;
      }

      id = R.id.layout_name;
      TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
        break missingId;
      }

      id = R.id.layout_password;
      TextInputLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.layout_server;
      TextInputLayout layoutServer = ViewBindings.findChildViewById(rootView, id);
      if (layoutServer == null) {
        break missingId;
      }

      id = R.id.text_login_terms;
      TextView textLoginTerms = ViewBindings.findChildViewById(rootView, id);
      if (textLoginTerms == null) {
        break missingId;
      }

      id = R.id.text_privacy;
      TextView textPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacy == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; a root of any other type than
      // NestedScrollView throws ClassCastException here.
      return new DialogAccountBinding((NestedScrollView) rootView, btnForgot, btnPrivacy, btnSwitch,
          btnTerms, checkConsent, inputEmail, inputName, inputPassword, inputServer, layoutName,
          layoutPassword, layoutServer, textLoginTerms, textPrivacy);
    }
    // Converts the numeric ID into its full resource name (package, type and entry) so the message
    // identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time rather than leaving a null field to fail later when the dialog uses it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
