/*
 * Binds the redeem-code bottom sheet layout to typed fields for a redeem button, a code input and
 * its TextInputLayout, a progress bar and a status text, all under a LinearLayout root. inflate
 * always ends in bind, which finds each view by id and throws on the first one that is absent. A
 * returned binding therefore always holds all five views.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class BottomSheetRedeemCodeBinding {
  @NonNull
  public final MaterialButton redeemButton;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final TextInputLayout codeInputLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusText;

  @NonNull
  private final LinearLayout rootView;

  /**
   * codeInputLayout is declared third among the fields but is the last constructor parameter; bind
   * passes it last to match.
   */
  private BottomSheetRedeemCodeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton redeemButton, @NonNull TextInputEditText codeInput,
      @NonNull ProgressBar progressBar, @NonNull TextView statusText,
      @NonNull TextInputLayout codeInputLayout) {
    this.rootView = rootView;
    this.redeemButton = redeemButton;
    this.codeInput = codeInput;
    this.progressBar = progressBar;
    this.statusText = statusText;
    this.codeInputLayout = codeInputLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetRedeemCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetRedeemCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.bottom_sheet_redeem_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetRedeemCodeBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = ResourceIds.redeem_button;
      MaterialButton redeemButton = ViewBindings.findChildViewById(rootView, id);
      if (redeemButton == null) {
        break missingId;
      }

      id = ResourceIds.code_input;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      // The progressBar field is found through redeem_progress_bar, so its field name and its id
      // differ.
      id = ResourceIds.redeem_progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResourceIds.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.code_input_layout;
      TextInputLayout codeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeInputLayout == null) {
        break missingId;
      }

      // Runs only after all five views are found; the LinearLayout cast can still throw
      // ClassCastException for a root of another type.
      return new BottomSheetRedeemCodeBinding((LinearLayout) rootView, redeemButton, codeInput,
          progressBar, statusText, codeInputLayout);
    }
    // Builds the message from the resource name of the id that failed, such as
    // <pkg>:id/status_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
