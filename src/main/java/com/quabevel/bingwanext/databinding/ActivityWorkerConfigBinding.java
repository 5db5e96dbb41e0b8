/*
 * Binds the worker configuration screen's layout to typed fields: an app bar and toolbar, save and
 * cancel buttons, three cards, a chip group, a name field and its input layout, content and
 * overlay layouts, three radio buttons and their group, a switch and five labels. Both inflate
 * methods delegate to bind, which resolves all twenty-two views by id under the root and wraps
 * them with the CoordinatorLayout root. If any view is absent, bind throws instead of returning,
 * so every field of a returned binding refers to a real view.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * Instances are immutable holders of view references; the constructor is private and bind is the
 * only place one is built.
 */
public final class ActivityWorkerConfigBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final CardView settingsCard;

  @NonNull
  public final CardView scheduleCard;

  @NonNull
  public final CardView statusCard;

  @NonNull
  public final ChipGroup workerChipGroup;

  @NonNull
  public final TextInputEditText workerNameInput;

  @NonNull
  public final TextInputLayout workerNameLayout;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final FrameLayout overlayLayout;

  /**
   * The three radio buttons are stored separately from modeRadioGroup, so callers can reach each
   * option directly as well as through the group.
   */
  @NonNull
  public final RadioButton radioOption1;

  @NonNull
  public final RadioButton radioOption2;

  @NonNull
  public final RadioButton radioOption3;

  @NonNull
  public final RadioGroup modeRadioGroup;

  @NonNull
  public final SwitchMaterial enableSwitch;

  @NonNull
  public final TextView label1Text;

  @NonNull
  public final TextView label2Text;

  @NonNull
  public final TextView label3Text;

  @NonNull
  public final TextView label4Text;

  @NonNull
  public final TextView label5Text;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Kept as the CoordinatorLayout root; getRoot returns this same instance.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Stores each argument in the field of the same name. The parameter order matches bind's lookup
   * order, and several parameters share a type (three CardViews, three RadioButtons, five
   * TextViews), so a misordered call would still compile.
   */
  private ActivityWorkerConfigBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull MaterialButton saveButton,
      @NonNull MaterialButton cancelButton, @NonNull CardView settingsCard,
      @NonNull CardView scheduleCard, @NonNull CardView statusCard,
      @NonNull ChipGroup workerChipGroup, @NonNull TextInputEditText workerNameInput,
      @NonNull TextInputLayout workerNameLayout, @NonNull LinearLayout contentLayout,
      @NonNull FrameLayout overlayLayout, @NonNull RadioButton radioOption1,
      @NonNull RadioButton radioOption2, @NonNull RadioButton radioOption3,
      @NonNull RadioGroup modeRadioGroup, @NonNull SwitchMaterial enableSwitch,
      @NonNull TextView label1Text, @NonNull TextView label2Text, @NonNull TextView label3Text,
      @NonNull TextView label4Text, @NonNull TextView label5Text,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.saveButton = saveButton;
    this.cancelButton = cancelButton;
    this.settingsCard = settingsCard;
    this.scheduleCard = scheduleCard;
    this.statusCard = statusCard;
    this.workerChipGroup = workerChipGroup;
    this.workerNameInput = workerNameInput;
    this.workerNameLayout = workerNameLayout;
    this.contentLayout = contentLayout;
    this.overlayLayout = overlayLayout;
    this.radioOption1 = radioOption1;
    this.radioOption2 = radioOption2;
    this.radioOption3 = radioOption3;
    this.modeRadioGroup = modeRadioGroup;
    this.enableSwitch = enableSwitch;
    this.label1Text = label1Text;
    this.label2Text = label2Text;
    this.label3Text = label3Text;
    this.label4Text = label4Text;
    this.label5Text = label5Text;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWorkerConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWorkerConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for it; attachment is done
    // separately below and only on request.
    View root = inflater.inflate(LayoutIds.activity_worker_config, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a layout missing an id is already attached to parent when the
    // exception is thrown.
    return bind(root);
  }

  /**
   * Creates no views, so it can be called on a root inflated by other code, as long as that root
   * is a CoordinatorLayout containing all twenty-two ids.
   */
  @NonNull
  public static ActivityWorkerConfigBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = ResourceIds.app_bar;
      // The generic lookup casts to the declared type, so an app_bar view of another class throws
      // ClassCastException here instead of counting as missing.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = ResourceIds.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = ResourceIds.cancel_button;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = ResourceIds.settings_card;
      CardView settingsCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsCard == null) {
        break missingId;
      }

      id = ResourceIds.schedule_card;
      CardView scheduleCard = ViewBindings.findChildViewById(rootView, id);
      if (scheduleCard == null) {
        break missingId;
      }

      id = ResourceIds.status_card;
      CardView statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = ResourceIds.worker_chip_group;
      ChipGroup workerChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (workerChipGroup == null) {
        break missingId;
      }

      // The name input and its TextInputLayout are resolved independently by their own ids; either
      // one missing stops the binding, even if the other is present.
      id = ResourceIds.worker_name_input;
      TextInputEditText workerNameInput = ViewBindings.findChildViewById(rootView, id);
      if (workerNameInput == null) {
        break missingId;
      }

      id = ResourceIds.worker_name_layout;
      TextInputLayout workerNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (workerNameLayout == null) {
        break missingId;
      }

      // contentLayout is looked up by worker_content_layout, so the field name does not match the
      // id.
      id = ResourceIds.worker_content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.overlay_layout;
      FrameLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayLayout == null) {
        break missingId;
      }

      id = ResourceIds.radio_option_1;
      RadioButton radioOption1 = ViewBindings.findChildViewById(rootView, id);
      if (radioOption1 == null) {
        break missingId;
      }

      id = ResourceIds.radio_option_2;
      RadioButton radioOption2 = ViewBindings.findChildViewById(rootView, id);
      if (radioOption2 == null) {
        break missingId;
      }

      id = ResourceIds.radio_option_3;
      RadioButton radioOption3 = ViewBindings.findChildViewById(rootView, id);
      if (radioOption3 == null) {
        break missingId;
      }

      id = ResourceIds.mode_radio_group;
      RadioGroup modeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeRadioGroup == null) {
        break missingId;
      }

      id = ResourceIds.enable_switch;
      SwitchMaterial enableSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enableSwitch == null) {
        break missingId;
      }

      id = ResourceIds.label_1_text;
      TextView label1Text = ViewBindings.findChildViewById(rootView, id);
      if (label1Text == null) {
        break missingId;
      }

      id = ResourceIds.label_2_text;
      TextView label2Text = ViewBindings.findChildViewById(rootView, id);
      if (label2Text == null) {
        break missingId;
      }

      id = ResourceIds.label_3_text;
      TextView label3Text = ViewBindings.findChildViewById(rootView, id);
      if (label3Text == null) {
        break missingId;
      }

      id = ResourceIds.label_4_text;
      TextView label4Text = ViewBindings.findChildViewById(rootView, id);
      if (label4Text == null) {
        break missingId;
      }

      id = ResourceIds.label_5_text;
      TextView label5Text = ViewBindings.findChildViewById(rootView, id);
      if (label5Text == null) {
        break missingId;
      }

      // toolbar is checked last, so it is reported only when every earlier view is present.
      id = ResourceIds.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeed. The root is cast to CoordinatorLayout
      // only here, so a root of another type fails with ClassCastException at this point.
      return new ActivityWorkerConfigBinding((CoordinatorLayout) rootView, appBar, saveButton,
          cancelButton, settingsCard, scheduleCard, statusCard, workerChipGroup, workerNameInput,
          workerNameLayout, contentLayout, overlayLayout, radioOption1, radioOption2, radioOption3,
          modeRadioGroup, enableSwitch, label1Text, label2Text, label3Text, label4Text, label5Text,
          toolbar);
    }
    // id holds the value of the lookup that failed; for example, a missing enable_switch yields a
    // message ending in <pkg>:id/enable_switch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
