/*
 * Binds a dialog layout with a text input and its input layout, a radio group with two radio
 * buttons, a switch and a label, as non-null fields. The inflate overloads build the tree and pass
 * its root to bind, which may also take a tree inflated elsewhere. bind resolves all seven
 * children by id in a fixed order and builds the holder only when every one is present. Otherwise
 * it throws with the name of the first missing id. The radio group, its two buttons and the label
 * are found by the same ids DialogContactPrefixBinding uses, while the input and input layout have
 * their own.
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

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class DialogContactSettingsBinding {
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
  public final SwitchMaterial switchView;

  @NonNull
  public final TextView label;

  /**
   * The constructor takes views in the same order bind finds them. Because several arguments share
   * a type, a reordering here must be matched in the call at the end of bind.
   */
  private DialogContactSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText input, @NonNull TextInputLayout inputLayout,
      @NonNull RadioGroup radioGroup, @NonNull RadioButton firstRadioButton,
      @NonNull RadioButton secondRadioButton, @NonNull SwitchMaterial switchView,
      @NonNull TextView label) {
    this.rootView = rootView;
    this.input = input;
    this.inputLayout = inputLayout;
    this.radioGroup = radioGroup;
    this.firstRadioButton = firstRadioButton;
    this.secondRadioButton = secondRadioButton;
    this.switchView = switchView;
    this.label = label;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a given parent only lends layout parameters. The tree is attached
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(LayoutIds.dialogContactSettings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactSettingsBinding bind(@NonNull View view) {
    int id;
    // Setting id before each search lets the break leave id naming the missing view. With several
    // absent, the earliest in this order is reported.
    missingId: {
      id = ResourceIds.contactSettingsInput;
      TextInputEditText input = (TextInputEditText) ViewBindings.findChildViewById(view, id);
      if (input == null) {
        break missingId;
      }

      id = ResourceIds.contactSettingsInputLayout;
      TextInputLayout inputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, id);
      if (inputLayout == null) {
        break missingId;
      }

      // The radio group and both buttons use ids shared with DialogContactPrefixBinding, unlike
      // the input and input layout above.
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

      id = ResourceIds.contactSettingsSwitch;
      // The cast happens at this assignment, so a view of another type under this id throws
      // ClassCastException instead of the missing-id exception.
      SwitchMaterial switchView = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
      if (switchView == null) {
        break missingId;
      }

      // The label id is also shared with DialogContactPrefixBinding.
      id = ResourceIds.contactLabel;
      TextView label = (TextView) ViewBindings.findChildViewById(view, id);
      if (label == null) {
        break missingId;
      }

      // The root is cast only after all seven children were found.
      return new DialogContactSettingsBinding((LinearLayout) view, input, inputLayout, radioGroup,
          firstRadioButton, secondRadioButton, switchView, label);
    }
    // getResourceName turns the missing numeric id into its full resource name for the message.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
