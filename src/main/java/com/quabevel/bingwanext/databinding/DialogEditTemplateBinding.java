/*
 * Holds typed references to the views of the LayoutIds.dialogEditTemplate layout: its root
 * LinearLayout, two text inputs, a container LinearLayout, two spinners and a title text view. The
 * inflate overloads build the view tree and pass its root to bind, and callers may also call bind
 * on a root they inflated themselves. bind looks up each child by id in a fixed order and throws a
 * NullPointerException naming the first id it cannot find, so a built instance never holds a null
 * view.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class DialogEditTemplateBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final Spinner secondSpinner;

  @NonNull
  public final TextInputEditText firstInput;

  @NonNull
  public final TextInputEditText secondInput;

  @NonNull
  public final TextView titleView;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. The arguments are
   * positional in lookup order, so swapping the two TextInputEditText arguments or the two Spinner
   * arguments still compiles but crosses the fields.
   */
  private DialogEditTemplateBinding(
      @NonNull LinearLayout rootView,
      @NonNull TextInputEditText firstInput,
      @NonNull TextInputEditText secondInput,
      @NonNull LinearLayout container,
      @NonNull Spinner spinner,
      @NonNull Spinner secondSpinner,
      @NonNull TextView titleView) {
    this.rootView = rootView;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.container = container;
    this.spinner = spinner;
    this.secondSpinner = secondSpinner;
    this.titleView = titleView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only lets the inflater build the root's layout params. attachToRoot
    // is always false, so the view is added at most once, on the next line.
    View root = inflater.inflate(LayoutIds.dialogEditTemplate, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DialogEditTemplateBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = ResourceIds.resourceId2131231378;
      TextInputEditText firstInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (firstInput == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231379;
      TextInputEditText secondInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (secondInput == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231437;
      LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231775;
      Spinner spinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231779;
      Spinner secondSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (secondSpinner == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131232028;
      TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; otherwise this cast throws ClassCastException
      // after every lookup has passed.
      return new DialogEditTemplateBinding((LinearLayout) rootView, firstInput, secondInput, container, spinner, secondSpinner, titleView);
    }
    // Reached only by a break, with id still set to the constant that failed; getResourceName
    // turns it into the full resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
