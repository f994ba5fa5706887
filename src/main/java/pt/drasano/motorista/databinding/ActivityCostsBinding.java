/*
 * Inflates or wraps the activity_costs layout and keeps typed references to its root LinearLayout
 * and six required child views, so callers use fields instead of repeated ID lookups. Both inflate
 * overloads end in bind, which checks every required ID in a fixed order. It builds the binding
 * only when all six are found; otherwise it throws and names the first missing ID.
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

import pt.drasano.motorista.R;

public final class ActivityCostsBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnSave;

  public final TextView example;

  public final TextView exampleTitle;

  public final LinearLayout form;

  public final TextView notice;

  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ActivityCostsBinding(LinearLayout rootView, MaterialButton btnSave, TextView example,
      TextView exampleTitle, LinearLayout form, TextView notice, MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.example = example;
    this.exampleTitle = exampleTitle;
    this.form = form;
    this.notice = notice;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCostsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is attached to
    // nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCostsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build layout parameters for the root.
    // Attaching is left to the next step, so when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_costs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCostsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id holding the first
    // missing view in this order. For example, if both notice and toolbar are absent, only notice
    // is reported.
    missingId: {
      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.example;
      TextView example = ViewBindings.findChildViewById(rootView, id);
      if (example == null) {
        break missingId;
      }

      id = R.id.example_title;
      TextView exampleTitle = ViewBindings.findChildViewById(rootView, id);
      if (exampleTitle == null) {
        break missingId;
      }

      id = R.id.form;
      LinearLayout form = ViewBindings.findChildViewById(rootView, id);
      if (form == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityCostsBinding((LinearLayout) rootView, btnSave, example, exampleTitle, form,
          notice, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
