/*
 * Holds typed references to the views of the LayoutIds.dialogScheduleTransaction layout, whose
 * root is a ScrollView rather than the LinearLayout used as root by the other bindings here. The
 * fields cover three Material buttons, a checkbox, two text inputs, two linear layouts, three
 * radio buttons and a spinner. inflate builds the tree and passes its root to bind, which looks up
 * the twelve children in a fixed order and throws a NullPointerException naming the first id it
 * cannot find. No listener, grouping or initial state is set here; the binding only stores the
 * views.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class DialogScheduleTransactionBinding {
  /**
   * Returned by getRoot typed as ScrollView, so callers can use scrolling methods without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton button1;

  @NonNull
  public final MaterialButton button2;

  @NonNull
  public final MaterialButton button3;

  @NonNull
  public final MaterialCheckBox checkbox;

  @NonNull
  public final TextInputEditText firstInput;

  @NonNull
  public final TextInputEditText secondInput;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final MaterialRadioButton radio1;

  @NonNull
  public final MaterialRadioButton radio2;

  @NonNull
  public final MaterialRadioButton radio3;

  @NonNull
  public final Spinner spinner;

  /**
   * Arguments are positional in the order bind finds the views. The buttons, inputs and radio
   * buttons share types within each group, so swapping any such pair compiles but crosses the
   * fields.
   */
  private DialogScheduleTransactionBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton button1, @NonNull MaterialButton button2,
      @NonNull MaterialButton button3, @NonNull MaterialCheckBox checkbox,
      @NonNull TextInputEditText firstInput, @NonNull TextInputEditText secondInput,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2,
      @NonNull MaterialRadioButton radio1, @NonNull MaterialRadioButton radio2,
      @NonNull MaterialRadioButton radio3, @NonNull Spinner spinner) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.checkbox = checkbox;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.radio1 = radio1;
    this.radio2 = radio2;
    this.radio3 = radio3;
    this.spinner = spinner;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScheduleTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScheduleTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the call returns the ScrollView itself for bind;
    // attaching, if requested, happens once on the next lines.
    View root = inflater.inflate(LayoutIds.dialogScheduleTransaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScheduleTransactionBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The lookups run in this order, and that order decides which id is reported when several
      // views are absent. If button1 and button2 are found but both button3 and the checkbox are
      // not, only button3's id appears in the message.
      id = ResourceIds.resourceId2131230962;
      MaterialButton button1 = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131230991;
      MaterialButton button2 = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131230993;
      MaterialButton button3 = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231075;
      MaterialCheckBox checkbox = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231346;
      TextInputEditText firstInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (firstInput == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231349;
      TextInputEditText secondInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (secondInput == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231418;
      LinearLayout linearLayout1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231447;
      LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231641;
      // Each cast assumes the view under the id has that widget type; a view of another type
      // throws ClassCastException rather than taking the missing-view path.
      MaterialRadioButton radio1 = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio1 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231642;
      MaterialRadioButton radio2 = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio2 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231643;
      MaterialRadioButton radio3 = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (radio3 == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231777;
      Spinner spinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // rootView must be a ScrollView; a layout with a different root type passes all twelve
      // lookups and then fails at this cast with ClassCastException.
      return new DialogScheduleTransactionBinding((ScrollView) rootView, button1, button2, button3,
          checkbox, firstInput, secondInput, linearLayout1, linearLayout2, radio1, radio2, radio3,
          spinner);
    }
    // id still holds the constant that triggered the break; getResourceName maps it to the
    // resource's full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
