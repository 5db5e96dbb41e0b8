/*
 * Binds a dialog layout with a text input and its input layout, a radio group holding two radio
 * buttons, and a label, as non-null fields. The inflate overloads build the tree and pass its root
 * to bind. bind looks up all six children by id and stops at the first one missing with an
 * exception naming it. The radio group, both radio buttons and the label use the same resource ids
 * that DialogContactSettingsBinding looks up.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class DialogContactPrefixBinding {
  /**
   * Root of the tree. bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText input;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton firstRadioButton;

  @NonNull
  public final RadioButton secondRadioButton;

  @NonNull
  public final TextView label;

  private DialogContactPrefixBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText input, @NonNull TextInputLayout inputLayout,
      @NonNull RadioGroup radioGroup, @NonNull RadioButton firstRadioButton,
      @NonNull RadioButton secondRadioButton, @NonNull TextView label) {
    this.rootView = rootView;
    this.input = input;
    this.inputLayout = inputLayout;
    this.radioGroup = radioGroup;
    this.firstRadioButton = firstRadioButton;
    this.secondRadioButton = secondRadioButton;
    this.label = label;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactPrefixBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactPrefixBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so a given parent only supplies layout parameters. The tree is
    // attached only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(LayoutIds.dialogContactPrefix, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactPrefixBinding bind(@NonNull View view) {
    int id;
    // Each id is recorded before its search, so the break out of this block leaves id naming the
    // first view not found in this order.
    missingId: {
      id = ResourceIds.contactPrefixInput;
      TextInputEditText input = (TextInputEditText) ViewBindings.findChildViewById(view, id);
      if (input == null) {
        break missingId;
      }

      id = ResourceIds.contactPrefixInputLayout;
      TextInputLayout inputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, id);
      if (inputLayout == null) {
        break missingId;
      }

      // This id and the three after it are shared with DialogContactSettingsBinding, so both
      // layouts must keep these ids for both bindings to succeed.
      id = ResourceIds.contactRadioGroup;
      RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(view, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = ResourceIds.contactFirstRadioButton;
      RadioButton firstRadioButton = (RadioButton) ViewBindings.findChildViewById(view, id);
      if (firstRadioButton == null) {
        break missingId;
      }

      id = ResourceIds.contactSecondRadioButton;
      RadioButton secondRadioButton = (RadioButton) ViewBindings.findChildViewById(view, id);
      if (secondRadioButton == null) {
        break missingId;
      }

      id = ResourceIds.contactLabel;
      TextView label = (TextView) ViewBindings.findChildViewById(view, id);
      if (label == null) {
        break missingId;
      }

      // The root is cast last, so a root that is not a LinearLayout fails with ClassCastException
      // only after all children were found.
      return new DialogContactPrefixBinding((LinearLayout) view, input, inputLayout, radioGroup,
          firstRadioButton, secondRadioButton, label);
    }
    // getResourceName maps the missing id to its full package:type/entry name for the message.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
