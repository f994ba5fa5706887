/*
 * Inflates or wraps the activity_main layout and exposes its root LinearLayout plus twenty-six
 * required child views as final fields: cards, text views, buttons, a LinearLayout list container
 * and a toolbar. Both inflate overloads funnel into bind, so a binding is created the same way
 * whether the layout is inflated here or was inflated elsewhere. bind looks up each ID under the
 * given root in alphabetical field order and either returns a fully populated binding or throws
 * for the first absent view. The binding holds no other state and never changes after
 * construction.
 */
package pt.drasano.motorista.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import pt.drasano.motorista.R;

public final class ActivityMainBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Every public view field is final and set once from bind's lookups, so none is null for the
   * life of the binding. Field names follow the layout IDs with underscores removed and the next
   * letter capitalised; for example, btn_enable_service becomes btnEnableService.
   */
  public final MaterialCardView accountCard;

  public final TextView accountDetail;

  public final TextView accountStatus;

  public final TextView accountTitle;

  public final TextView appsStatus;

  public final MaterialButton btnCosts;

  public final MaterialButton btnEnableService;

  public final MaterialButton btnLogin;

  public final MaterialButton btnLogout;

  public final MaterialButton btnSignup;

  public final MaterialButton btnSite;

  public final MaterialButton btnSync;

  public final MaterialButton btnTest;

  public final MaterialButton btnUpdate;

  public final TextView configSummary;

  public final MaterialCardView costsCard;

  public final TextView recentEmpty;

  public final LinearLayout recentList;

  public final TextView restrictedHint;

  public final TextView serviceStatus;

  public final MaterialCardView statsCard;

  public final TextView statsText;

  public final TextView statsTitle;

  public final MaterialToolbar toolbar;

  public final MaterialCardView updateCard;

  public final TextView updateText;

  /**
   * The constructor takes all twenty-six children positionally, in the same order bind finds them.
   * Swapping two arguments of the same type, such as two MaterialButtons, would still compile but
   * would put the wrong view in a field.
   */
  private ActivityMainBinding(LinearLayout rootView, MaterialCardView accountCard,
      TextView accountDetail, TextView accountStatus, TextView accountTitle, TextView appsStatus,
      MaterialButton btnCosts, MaterialButton btnEnableService, MaterialButton btnLogin,
      MaterialButton btnLogout, MaterialButton btnSignup, MaterialButton btnSite,
      MaterialButton btnSync, MaterialButton btnTest, MaterialButton btnUpdate,
      TextView configSummary, MaterialCardView costsCard, TextView recentEmpty,
      LinearLayout recentList, TextView restrictedHint, TextView serviceStatus,
      MaterialCardView statsCard, TextView statsText, TextView statsTitle,
      MaterialToolbar toolbar, MaterialCardView updateCard, TextView updateText) {
    this.rootView = rootView;
    this.accountCard = accountCard;
    this.accountDetail = accountDetail;
    this.accountStatus = accountStatus;
    this.accountTitle = accountTitle;
    this.appsStatus = appsStatus;
    this.btnCosts = btnCosts;
    this.btnEnableService = btnEnableService;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnSignup = btnSignup;
    this.btnSite = btnSite;
    this.btnSync = btnSync;
    this.btnTest = btnTest;
    this.btnUpdate = btnUpdate;
    this.configSummary = configSummary;
    this.costsCard = costsCard;
    this.recentEmpty = recentEmpty;
    this.recentList = recentList;
    this.restrictedHint = restrictedHint;
    this.serviceStatus = serviceStatus;
    this.statsCard = statsCard;
    this.statsText = statsText;
    this.statsTitle = statsTitle;
    this.toolbar = toolbar;
    this.updateCard = updateCard;
    this.updateText = updateText;
  }

  /**
   * Returns the exact view handed to bind. Its type is LinearLayout because bind casts the root to
   * that type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no container layout parameters and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching, even when a parent is given. Adding the view
    // here instead keeps the returned root as the layout's own view rather than the parent, so
    // bind searches the right tree. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block gives a single exit for every failed lookup. Each step writes its ID into
    // id before searching, and a break skips the constructor and jumps to the error code with id
    // still naming that view.
    missingId: {
      id = R.id.account_card;
      MaterialCardView accountCard = ViewBindings.findChildViewById(rootView, id);
      if (accountCard == null) {
        break missingId;
      }

      id = R.id.account_detail;
      TextView accountDetail = ViewBindings.findChildViewById(rootView, id);
      if (accountDetail == null) {
        break missingId;
      }

      id = R.id.account_status;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.account_title;
      TextView accountTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountTitle == null) {
        break missingId;
      }

      id = R.id.apps_status;
      TextView appsStatus = ViewBindings.findChildViewById(rootView, id);
      if (appsStatus == null) {
        break missingId;
      }

      id = R.id.btn_costs;
      MaterialButton btnCosts = ViewBindings.findChildViewById(rootView, id);
      if (btnCosts == null) {
        break missingId;
      }

      id = R.id.btn_enable_service;
      MaterialButton btnEnableService = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableService == null) {
        break missingId;
      }

      // Worked case: if the layout lacks btn_login, the seven lookups before it succeed, id
      // becomes R.id.btn_login, and the break skips every later lookup. The error then names
      // btn_login, even if btn_logout were also absent.
      id = R.id.btn_login;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_signup;
      MaterialButton btnSignup = ViewBindings.findChildViewById(rootView, id);
      if (btnSignup == null) {
        break missingId;
      }

      id = R.id.btn_site;
      MaterialButton btnSite = ViewBindings.findChildViewById(rootView, id);
      if (btnSite == null) {
        break missingId;
      }

      id = R.id.btn_sync;
      MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btn_test;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btn_update;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.config_summary;
      TextView configSummary = ViewBindings.findChildViewById(rootView, id);
      if (configSummary == null) {
        break missingId;
      }

      id = R.id.costs_card;
      MaterialCardView costsCard = ViewBindings.findChildViewById(rootView, id);
      if (costsCard == null) {
        break missingId;
      }

      id = R.id.recent_empty;
      TextView recentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recentEmpty == null) {
        break missingId;
      }

      // recentList is typed as a LinearLayout rather than a TextView, so the layout's view with
      // this ID must be a LinearLayout for the assignment to hold at runtime.
      id = R.id.recent_list;
      LinearLayout recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.restricted_hint;
      TextView restrictedHint = ViewBindings.findChildViewById(rootView, id);
      if (restrictedHint == null) {
        break missingId;
      }

      id = R.id.service_status;
      TextView serviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (serviceStatus == null) {
        break missingId;
      }

      id = R.id.stats_card;
      MaterialCardView statsCard = ViewBindings.findChildViewById(rootView, id);
      if (statsCard == null) {
        break missingId;
      }

      id = R.id.stats_text;
      TextView statsText = ViewBindings.findChildViewById(rootView, id);
      if (statsText == null) {
        break missingId;
      }

      id = R.id.stats_title;
      TextView statsTitle = ViewBindings.findChildViewById(rootView, id);
      if (statsTitle == null) {
        break missingId;
      }

      // R.id.toolbar is the same constant that the costs and settings bindings use. The search is
      // limited to this rootView, so a toolbar in another layout does not satisfy it.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.update_card;
      MaterialCardView updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = R.id.update_text;
      TextView updateText = ViewBindings.findChildViewById(rootView, id);
      if (updateText == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups found a view. The cast requires activity_main's
      // root to be a LinearLayout; otherwise a ClassCastException is thrown here instead of the
      // missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, accountCard, accountDetail,
          accountStatus, accountTitle, appsStatus, btnCosts, btnEnableService, btnLogin, btnLogout,
          btnSignup, btnSite, btnSync, btnTest, btnUpdate, configSummary, costsCard, recentEmpty,
          recentList, restrictedHint, serviceStatus, statsCard, statsText, statsTitle, toolbar,
          updateCard, updateText);
    }
    // The message uses the full resource name, for example "pt.drasano.motorista:id/btn_sync".
    // If these resources do not know the ID, getResourceName throws Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null: it either returns a complete binding or ends at this throw.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
