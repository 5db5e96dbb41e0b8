/*
 * Wraps the views of one inflated layout as typed, non-null fields: a button, two text inputs with
 * their enclosing input layouts, and two text views. The two inflate overloads both end in bind,
 * and bind can also be called directly on a tree inflated elsewhere. bind looks up every child by
 * resource id and builds the object only once all seven are found, so no field is left null. A
 * missing child aborts with an exception that names the first absent id.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class BottomSheetWithdrawBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton button;

  @NonNull
  public final TextInputEditText firstInput;

  @NonNull
  public final TextInputEditText secondInput;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextInputLayout firstLayout;

  @NonNull
  public final TextInputLayout secondLayout;

  private BottomSheetWithdrawBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton button,
      @NonNull TextInputEditText firstInput, @NonNull TextInputEditText secondInput,
      @NonNull TextView firstText, @NonNull TextView secondText,
      @NonNull TextInputLayout firstLayout, @NonNull TextInputLayout secondLayout) {
    this.rootView = rootView;
    this.button = button;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.firstText = firstText;
    this.secondText = secondText;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetWithdrawBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetWithdrawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so a given parent only supplies layout parameters and attaching
    // happens separately below. When attachToParent is true the parent must be non-null, because
    // addView is called on it.
    View root = inflater.inflate(LayoutIds.bottomSheetWithdraw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetWithdrawBinding bind(@NonNull View view) {
    int id;
    // Each lookup stores its id in id before searching, so breaking out of this labeled block
    // leaves id naming the view that was not found. Lookups run in this order, so if both the
    // button and firstInput are absent, the message names the button's id.
    missingId: {
      id = ResourceIds.withdrawButton;
      MaterialButton button = (MaterialButton) ViewBindings.findChildViewById(view, id);
      if (button == null) {
        break missingId;
      }

      id = ResourceIds.withdrawFirstInput;
      TextInputEditText firstInput = (TextInputEditText) ViewBindings.findChildViewById(view, id);
      if (firstInput == null) {
        break missingId;
      }

      id = ResourceIds.withdrawSecondInput;
      TextInputEditText secondInput = (TextInputEditText) ViewBindings.findChildViewById(view, id);
      if (secondInput == null) {
        break missingId;
      }

      id = ResourceIds.withdrawFirstText;
      TextView firstText = (TextView) ViewBindings.findChildViewById(view, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.withdrawSecondText;
      TextView secondText = (TextView) ViewBindings.findChildViewById(view, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.withdrawFirstInputLayout;
      TextInputLayout firstLayout = (TextInputLayout) ViewBindings.findChildViewById(view, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.withdrawSecondInputLayout;
      TextInputLayout secondLayout = (TextInputLayout) ViewBindings.findChildViewById(view, id);
      if (secondLayout == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout fails with
      // ClassCastException after every child was found.
      return new BottomSheetWithdrawBinding((LinearLayout) view, button, firstInput, secondInput,
          firstText, secondText, firstLayout, secondLayout);
    }
    // getResourceName turns the numeric id back into its full resource name in package:type/entry
    // form, so the message names the missing view by name rather than by number.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
