/*
 * Wraps one inflated settings screen whose root is a ScrollView and exposes twenty-seven of its
 * descendant views as final fields, so callers reach them without repeated id lookups. A caller
 * either hands a LayoutInflater to one of the inflate methods, which build the view tree and then
 * delegate to bind, or passes an already inflated root straight to bind. bind looks up every child
 * by id in a fixed order and either returns a fully populated instance or throws, so no field is
 * left null. An instance holds only these view references and keeps no other state.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * The constructor is private and only bind calls it, so every instance has passed bind's lookup of
 * all twenty-seven child views.
 */
public final class FragmentUssdSettingsBinding {
  /**
   * The layout's top view. bind casts whatever root it receives to ScrollView, so a root of
   * another type fails with ClassCastException after all lookups succeed, not with the
   * missing-view message.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton firstButton;

  @NonNull
  public final MaterialButton secondButton;

  @NonNull
  public final MaterialButton thirdButton;

  @NonNull
  public final MaterialButton fourthButton;

  @NonNull
  public final MaterialCheckBox firstCheckBox;

  @NonNull
  public final MaterialCheckBox secondCheckBox;

  @NonNull
  public final MaterialCheckBox thirdCheckBox;

  @NonNull
  public final MaterialCheckBox fourthCheckBox;

  @NonNull
  public final MaterialCheckBox fifthCheckBox;

  @NonNull
  public final MaterialCheckBox sixthCheckBox;

  @NonNull
  public final MaterialCheckBox seventhCheckBox;

  @NonNull
  public final MaterialCheckBox eighthCheckBox;

  @NonNull
  public final MaterialCheckBox ninthCheckBox;

  @NonNull
  public final MaterialCheckBox tenthCheckBox;

  @NonNull
  public final MaterialRadioButton firstRadioButton;

  @NonNull
  public final MaterialRadioButton secondRadioButton;

  @NonNull
  public final MaterialRadioButton thirdRadioButton;

  /**
   * bind finds the group and each of the three radio buttons by its own id, so reaching a button
   * never goes through the group.
   */
  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final Slider firstSlider;

  @NonNull
  public final Slider secondSlider;

  @NonNull
  public final Slider thirdSlider;

  @NonNull
  public final SwitchMaterial firstSwitch;

  @NonNull
  public final SwitchMaterial secondSwitch;

  @NonNull
  public final TextView firstTextView;

  @NonNull
  public final TextView secondTextView;

  @NonNull
  public final TextView thirdTextView;

  /**
   * This is the last view bind checks, so a layout missing only this one passes all twenty-six
   * earlier lookups before failing.
   */
  @NonNull
  public final MaterialButtonToggleGroup buttonToggleGroup;

  /**
   * Only stores references and does no lookups or checks of its own. That is why it stays private
   * and is reached only after bind has confirmed each argument is non-null.
   */
  private FragmentUssdSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton firstButton, @NonNull MaterialButton secondButton,
      @NonNull MaterialButton thirdButton, @NonNull MaterialButton fourthButton,
      @NonNull MaterialCheckBox firstCheckBox, @NonNull MaterialCheckBox secondCheckBox,
      @NonNull MaterialCheckBox thirdCheckBox, @NonNull MaterialCheckBox fourthCheckBox,
      @NonNull MaterialCheckBox fifthCheckBox, @NonNull MaterialCheckBox sixthCheckBox,
      @NonNull MaterialCheckBox seventhCheckBox, @NonNull MaterialCheckBox eighthCheckBox,
      @NonNull MaterialCheckBox ninthCheckBox, @NonNull MaterialCheckBox tenthCheckBox,
      @NonNull MaterialRadioButton firstRadioButton,
      @NonNull MaterialRadioButton secondRadioButton,
      @NonNull MaterialRadioButton thirdRadioButton, @NonNull RadioGroup radioGroup,
      @NonNull Slider firstSlider, @NonNull Slider secondSlider, @NonNull Slider thirdSlider,
      @NonNull SwitchMaterial firstSwitch, @NonNull SwitchMaterial secondSwitch,
      @NonNull TextView firstTextView, @NonNull TextView secondTextView,
      @NonNull TextView thirdTextView, @NonNull MaterialButtonToggleGroup buttonToggleGroup) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.fourthButton = fourthButton;
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
    this.thirdCheckBox = thirdCheckBox;
    this.fourthCheckBox = fourthCheckBox;
    this.fifthCheckBox = fifthCheckBox;
    this.sixthCheckBox = sixthCheckBox;
    this.seventhCheckBox = seventhCheckBox;
    this.eighthCheckBox = eighthCheckBox;
    this.ninthCheckBox = ninthCheckBox;
    this.tenthCheckBox = tenthCheckBox;
    this.firstRadioButton = firstRadioButton;
    this.secondRadioButton = secondRadioButton;
    this.thirdRadioButton = thirdRadioButton;
    this.radioGroup = radioGroup;
    this.firstSlider = firstSlider;
    this.secondSlider = secondSlider;
    this.thirdSlider = thirdSlider;
    this.firstSwitch = firstSwitch;
    this.secondSwitch = secondSwitch;
    this.firstTextView = firstTextView;
    this.secondTextView = secondTextView;
    this.thirdTextView = thirdTextView;
    this.buttonToggleGroup = buttonToggleGroup;
  }

  /**
   * Returns the same view that was passed to bind, already typed as ScrollView so callers need no
   * cast.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container. Use the
   * three-argument form when the result goes into a known parent.
   */
  @NonNull
  public static FragmentUssdSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater build the root's layout params from it, while the hard-coded
   * false keeps the inflater from attaching the root. Attaching, if asked, happens afterwards
   * through addView. When attachToParent is true, parent must not be null.
   */
  @NonNull
  public static FragmentUssdSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.fragment_ussd_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing child view throws only once the root is already inside
    // parent.
    return bind(root);
  }

  /**
   * Works on any root inflated from this layout elsewhere. It only looks up children by id and
   * never inflates.
   */
  @NonNull
  public static FragmentUssdSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in field order and stop at the first null. For example, if both the second check
    // box and the first slider are absent, id ends as ussd_settings_second_check_box and only that
    // view is reported.
    missingId: {
      id = ResourceIds.ussd_settings_first_button;
      MaterialButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_second_button;
      MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_third_button;
      MaterialButton thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_fourth_button;
      MaterialButton fourthButton = ViewBindings.findChildViewById(rootView, id);
      if (fourthButton == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_first_check_box;
      MaterialCheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_second_check_box;
      MaterialCheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_third_check_box;
      MaterialCheckBox thirdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (thirdCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_fourth_check_box;
      MaterialCheckBox fourthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (fourthCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_fifth_check_box;
      MaterialCheckBox fifthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (fifthCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_sixth_check_box;
      MaterialCheckBox sixthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (sixthCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_seventh_check_box;
      MaterialCheckBox seventhCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (seventhCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_eighth_check_box;
      MaterialCheckBox eighthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (eighthCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_ninth_check_box;
      MaterialCheckBox ninthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (ninthCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_tenth_check_box;
      MaterialCheckBox tenthCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (tenthCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_first_radio_button;
      MaterialRadioButton firstRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (firstRadioButton == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_second_radio_button;
      MaterialRadioButton secondRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (secondRadioButton == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_third_radio_button;
      MaterialRadioButton thirdRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdRadioButton == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_radio_group;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_first_slider;
      Slider firstSlider = ViewBindings.findChildViewById(rootView, id);
      if (firstSlider == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_second_slider;
      Slider secondSlider = ViewBindings.findChildViewById(rootView, id);
      if (secondSlider == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_third_slider;
      Slider thirdSlider = ViewBindings.findChildViewById(rootView, id);
      if (thirdSlider == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_first_switch;
      SwitchMaterial firstSwitch = ViewBindings.findChildViewById(rootView, id);
      if (firstSwitch == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_second_switch;
      SwitchMaterial secondSwitch = ViewBindings.findChildViewById(rootView, id);
      if (secondSwitch == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_first_text_view;
      TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_second_text_view;
      TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_third_text_view;
      TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (thirdTextView == null) {
        break missingId;
      }

      id = ResourceIds.ussd_settings_button_toggle_group;
      MaterialButtonToggleGroup buttonToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggleGroup == null) {
        break missingId;
      }

      // Reached only when all twenty-seven lookups succeed. The cast here is the sole check on the
      // root's own type.
      return new FragmentUssdSettingsBinding((ScrollView) rootView, firstButton, secondButton,
          thirdButton, fourthButton, firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox,
          fifthCheckBox, sixthCheckBox, seventhCheckBox, eighthCheckBox, ninthCheckBox,
          tenthCheckBox, firstRadioButton, secondRadioButton, thirdRadioButton, radioGroup,
          firstSlider, secondSlider, thirdSlider, firstSwitch, secondSwitch, firstTextView,
          secondTextView, thirdTextView, buttonToggleGroup);
    }
    // Turns the numeric id saved before the break into its resource name, in the
    // package:type/entry form, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the absent view here at bind time instead of leaving a null field to fail later at
    // first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
