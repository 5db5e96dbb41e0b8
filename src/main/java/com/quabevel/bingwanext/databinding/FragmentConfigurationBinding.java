/*
 * Binds a layout whose root is a ScrollView, exposing 34 of its controls (buttons, chips, radio
 * buttons, sliders, switches, toggle groups and text views) as typed fields. Inflation in either
 * overload ends in bind, which searches the tree for each id in turn and stops at the first miss.
 * Construction happens only after all lookups pass, so a returned object has every field set, and
 * the failure case is an exception carrying the resource name of the first absent view. No
 * listeners or values are set here; the controls come back in whatever state the layout gives
 * them.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * All references are final and assigned once by the private constructor; each call to bind or
 * inflate yields a new object, even when the same view tree is bound twice.
 */
public final class FragmentConfigurationBinding {
  /**
   * Reached through getRoot; the ScrollView type is enforced by the cast in bind, not checked
   * beforehand.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * button1 to button14 share one type, so the link from each field to its id rests only on the
   * argument order in bind matching the constructor.
   */
  @NonNull
  public final MaterialButton button1;

  @NonNull
  public final MaterialButton button2;

  @NonNull
  public final MaterialButton button3;

  @NonNull
  public final MaterialButton button4;

  @NonNull
  public final MaterialButton button5;

  @NonNull
  public final MaterialButton button6;

  @NonNull
  public final MaterialButton button7;

  @NonNull
  public final MaterialButton button8;

  @NonNull
  public final MaterialButton button9;

  @NonNull
  public final MaterialButton button10;

  @NonNull
  public final MaterialButton button11;

  @NonNull
  public final MaterialButton button12;

  @NonNull
  public final MaterialButton button13;

  @NonNull
  public final MaterialButton button14;

  /**
   * The group and chip1 to chip3 are looked up separately by their own ids, so each must exist
   * under the root on its own; nothing here checks that the chips sit inside the group.
   */
  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final Chip chip1;

  @NonNull
  public final Chip chip2;

  @NonNull
  public final Chip chip3;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * Same pattern as the chips: radioButton1 to radioButton3 and radioGroup are each found
   * independently, with no check of how they nest.
   */
  @NonNull
  public final MaterialRadioButton radioButton1;

  @NonNull
  public final MaterialRadioButton radioButton2;

  @NonNull
  public final MaterialRadioButton radioButton3;

  @NonNull
  public final RadioGroup radioGroup;

  /**
   * Sliders are returned with whatever range and value the layout declares; this class reads and
   * sets none of them.
   */
  @NonNull
  public final Slider slider1;

  @NonNull
  public final Slider slider2;

  /**
   * switch1 to switch5 keep the checked state the layout gives them; reading or changing it is
   * left to the caller.
   */
  @NonNull
  public final SwitchMaterial switch1;

  @NonNull
  public final SwitchMaterial switch2;

  @NonNull
  public final SwitchMaterial switch3;

  @NonNull
  public final SwitchMaterial switch4;

  @NonNull
  public final SwitchMaterial switch5;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  /**
   * Both toggle groups are bound as found; selection state and selection rules come from the
   * layout or the caller, not from here.
   */
  @NonNull
  public final MaterialButtonToggleGroup toggleGroup1;

  @NonNull
  public final MaterialButtonToggleGroup toggleGroup2;

  /**
   * Private so bind is the only entry point; the long positional list must stay in step with the
   * call at the end of bind.
   */
  private FragmentConfigurationBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton button1, @NonNull MaterialButton button2,
      @NonNull MaterialButton button3, @NonNull MaterialButton button4,
      @NonNull MaterialButton button5, @NonNull MaterialButton button6,
      @NonNull MaterialButton button7, @NonNull MaterialButton button8,
      @NonNull MaterialButton button9, @NonNull MaterialButton button10,
      @NonNull MaterialButton button11, @NonNull MaterialButton button12,
      @NonNull MaterialButton button13, @NonNull MaterialButton button14,
      @NonNull ChipGroup chipGroup, @NonNull Chip chip1, @NonNull Chip chip2, @NonNull Chip chip3,
      @NonNull LinearLayout linearLayout, @NonNull MaterialRadioButton radioButton1,
      @NonNull MaterialRadioButton radioButton2, @NonNull MaterialRadioButton radioButton3,
      @NonNull RadioGroup radioGroup, @NonNull Slider slider1, @NonNull Slider slider2,
      @NonNull SwitchMaterial switch1, @NonNull SwitchMaterial switch2,
      @NonNull SwitchMaterial switch3, @NonNull SwitchMaterial switch4,
      @NonNull SwitchMaterial switch5, @NonNull TextView textView1, @NonNull TextView textView2,
      @NonNull MaterialButtonToggleGroup toggleGroup1,
      @NonNull MaterialButtonToggleGroup toggleGroup2) {
    // Assignments only; the non-null guarantee is established entirely by bind.
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.button6 = button6;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.button10 = button10;
    this.button11 = button11;
    this.button12 = button12;
    this.button13 = button13;
    this.button14 = button14;
    this.chipGroup = chipGroup;
    this.chip1 = chip1;
    this.chip2 = chip2;
    this.chip3 = chip3;
    this.linearLayout = linearLayout;
    this.radioButton1 = radioButton1;
    this.radioButton2 = radioButton2;
    this.radioButton3 = radioButton3;
    this.radioGroup = radioGroup;
    this.slider1 = slider1;
    this.slider2 = slider2;
    this.switch1 = switch1;
    this.switch2 = switch2;
    this.switch3 = switch3;
    this.switch4 = switch4;
    this.switch5 = switch5;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.toggleGroup1 = toggleGroup1;
    this.toggleGroup2 = toggleGroup2;
  }

  /**
   * Returns the root bind received; it is the single view to place on screen for the whole layout.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so root layout attributes are not turned into LayoutParams until the
   * caller attaches the view.
   */
  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false makes the inflater build LayoutParams for the
    // root while still returning the root itself, which bind needs.
    View root = inflater.inflate(LayoutIds.fragmentConfiguration, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a tree inflated anywhere, provided it holds all 34 ids under a ScrollView root.
   */
  @NonNull
  public static FragmentConfigurationBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id, which is reported below.
    int id;
    // Each step records the id before searching, so a break leaves id naming the view that failed;
    // the checks run top to bottom, meaning a layout missing both button3 and switch1 is reported
    // as missing button3 only, and ids after it are not searched.
    missingId: {
      id = ResourceIds.configurationButton1;
      // The declared type applies a cast on assignment, so a view of another class under this id
      // throws ClassCastException here instead of reaching the null check.
      MaterialButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton2;
      MaterialButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton3;
      MaterialButton button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton4;
      MaterialButton button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton5;
      MaterialButton button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton6;
      MaterialButton button6 = ViewBindings.findChildViewById(rootView, id);
      if (button6 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton7;
      MaterialButton button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton8;
      MaterialButton button8 = ViewBindings.findChildViewById(rootView, id);
      if (button8 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton9;
      MaterialButton button9 = ViewBindings.findChildViewById(rootView, id);
      if (button9 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton10;
      MaterialButton button10 = ViewBindings.findChildViewById(rootView, id);
      if (button10 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton11;
      MaterialButton button11 = ViewBindings.findChildViewById(rootView, id);
      if (button11 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton12;
      MaterialButton button12 = ViewBindings.findChildViewById(rootView, id);
      if (button12 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton13;
      MaterialButton button13 = ViewBindings.findChildViewById(rootView, id);
      if (button13 == null) {
        break missingId;
      }

      id = ResourceIds.configurationButton14;
      MaterialButton button14 = ViewBindings.findChildViewById(rootView, id);
      if (button14 == null) {
        break missingId;
      }

      id = ResourceIds.configurationChipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = ResourceIds.configurationChip1;
      Chip chip1 = ViewBindings.findChildViewById(rootView, id);
      if (chip1 == null) {
        break missingId;
      }

      id = ResourceIds.configurationChip2;
      Chip chip2 = ViewBindings.findChildViewById(rootView, id);
      if (chip2 == null) {
        break missingId;
      }

      id = ResourceIds.configurationChip3;
      Chip chip3 = ViewBindings.findChildViewById(rootView, id);
      if (chip3 == null) {
        break missingId;
      }

      id = ResourceIds.configurationLinearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = ResourceIds.configurationRadioButton1;
      MaterialRadioButton radioButton1 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton1 == null) {
        break missingId;
      }

      id = ResourceIds.configurationRadioButton2;
      MaterialRadioButton radioButton2 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton2 == null) {
        break missingId;
      }

      id = ResourceIds.configurationRadioButton3;
      MaterialRadioButton radioButton3 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton3 == null) {
        break missingId;
      }

      id = ResourceIds.configurationRadioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = ResourceIds.configurationSlider1;
      Slider slider1 = ViewBindings.findChildViewById(rootView, id);
      if (slider1 == null) {
        break missingId;
      }

      id = ResourceIds.configurationSlider2;
      Slider slider2 = ViewBindings.findChildViewById(rootView, id);
      if (slider2 == null) {
        break missingId;
      }

      id = ResourceIds.configurationSwitch1;
      SwitchMaterial switch1 = ViewBindings.findChildViewById(rootView, id);
      if (switch1 == null) {
        break missingId;
      }

      id = ResourceIds.configurationSwitch2;
      SwitchMaterial switch2 = ViewBindings.findChildViewById(rootView, id);
      if (switch2 == null) {
        break missingId;
      }

      id = ResourceIds.configurationSwitch3;
      SwitchMaterial switch3 = ViewBindings.findChildViewById(rootView, id);
      if (switch3 == null) {
        break missingId;
      }

      id = ResourceIds.configurationSwitch4;
      SwitchMaterial switch4 = ViewBindings.findChildViewById(rootView, id);
      if (switch4 == null) {
        break missingId;
      }

      id = ResourceIds.configurationSwitch5;
      SwitchMaterial switch5 = ViewBindings.findChildViewById(rootView, id);
      if (switch5 == null) {
        break missingId;
      }

      id = ResourceIds.configurationTextView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = ResourceIds.configurationTextView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = ResourceIds.configurationToggleGroup1;
      MaterialButtonToggleGroup toggleGroup1 = ViewBindings.findChildViewById(rootView, id);
      if (toggleGroup1 == null) {
        break missingId;
      }

      // Final lookup; passing it means all 34 views were found and construction can proceed.
      id = ResourceIds.configurationToggleGroup2;
      MaterialButtonToggleGroup toggleGroup2 = ViewBindings.findChildViewById(rootView, id);
      if (toggleGroup2 == null) {
        break missingId;
      }

      // The ScrollView cast comes last, so it only runs when every child was found; a root of
      // another type then throws ClassCastException.
      return new FragmentConfigurationBinding((ScrollView) rootView, button1, button2, button3,
          button4, button5, button6, button7, button8, button9, button10, button11, button12,
          button13, button14, chipGroup, chip1, chip2, chip3, linearLayout, radioButton1,
          radioButton2, radioButton3, radioGroup, slider1, slider2, switch1, switch2, switch3,
          switch4, switch5, textView1, textView2, toggleGroup1, toggleGroup2);
    }
    // The numeric id is converted to its resource name so the message identifies which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never holds a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
