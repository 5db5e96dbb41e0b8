/*
 * Wraps an inflated personal info layout whose root is a LinearLayout, holding typed references to
 * its save button, five text inputs with their input layouts, three images, progress bar, content
 * layout and six text views. Both inflate methods end in bind, and an already inflated view can
 * also go to bind directly, so every binding passes the same lookup of all twenty-two required
 * children. Bind either returns a complete object or throws, naming the first absent view. All
 * view references are final and set only in the private constructor, so a binding never holds a
 * partial view tree.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Instances come only from bind, so every public field is non-null by construction rather than by
 * a check at the point of use.
 */
public final class ActivityPersonalInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputEditText addressInput;

  @NonNull
  public final TextInputEditText idNumberInput;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final ImageView thirdImage;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputLayout phoneLayout;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputLayout addressLayout;

  @NonNull
  public final TextInputLayout idNumberLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final TextView valueText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView errorText;

  /**
   * Performs no checks and just stores the views as bind found them; bind is its only caller and
   * calls it only after every lookup has succeeded.
   */
  private ActivityPersonalInfoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton saveButton, @NonNull TextInputEditText nameInput,
      @NonNull TextInputEditText phoneInput, @NonNull TextInputEditText emailInput,
      @NonNull TextInputEditText addressInput, @NonNull TextInputEditText idNumberInput,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage, @NonNull ImageView thirdImage,
      @NonNull TextInputLayout nameLayout, @NonNull TextInputLayout phoneLayout,
      @NonNull TextInputLayout emailLayout, @NonNull TextInputLayout addressLayout,
      @NonNull TextInputLayout idNumberLayout, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout contentLayout, @NonNull TextView headerText,
      @NonNull TextView subtitleText, @NonNull TextView labelText, @NonNull TextView valueText,
      @NonNull TextView statusText, @NonNull TextView errorText) {
    this.rootView = rootView;
    this.saveButton = saveButton;
    this.nameInput = nameInput;
    this.phoneInput = phoneInput;
    this.emailInput = emailInput;
    this.addressInput = addressInput;
    this.idNumberInput = idNumberInput;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.nameLayout = nameLayout;
    this.phoneLayout = phoneLayout;
    this.emailLayout = emailLayout;
    this.addressLayout = addressLayout;
    this.idNumberLayout = idNumberLayout;
    this.progressBar = progressBar;
    this.contentLayout = contentLayout;
    this.headerText = headerText;
    this.subtitleText = subtitleText;
    this.labelText = labelText;
    this.valueText = valueText;
    this.statusText = statusText;
    this.errorText = errorText;
  }

  /**
   * Returns the same view that was passed to bind, typed as the LinearLayout that bind cast it to.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so any layout parameters declared on the root have
   * no parent to be resolved against.
   */
  @NonNull
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout's own root rather than parent; a
    // non-null parent still supplies layout parameters for that root.
    View root = inflater.inflate(app.res.LayoutIds.activity_personal_info, parent, false);
    // Attaching is done by hand after inflation, which requires a non-null parent whenever
    // attachToParent is true, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and binding of an existing view share this one lookup path, so the missing-view
    // checks behave the same for both.
    return bind(root);
  }

  /**
   * Resolves each required child beneath rootView in a fixed order and builds the binding only
   * when all twenty-two are found.
   */
  @NonNull
  public static ActivityPersonalInfoBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // id is reassigned before each lookup, so on a break it still holds the id that failed; if
    // several views are absent, this order decides which one is reported, e.g. with both nameInput
    // and errorText missing, only nameInput's id appears.
    missingId: {
      id = app.res.ResourceIds.resourceId2131230927;
      // findChildViewById returns null rather than throwing when the id is not found under
      // rootView, which is what each null check below relies on.
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231200;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231205;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231206;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231211;
      TextInputEditText addressInput = ViewBindings.findChildViewById(rootView, id);
      if (addressInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231221;
      TextInputEditText idNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (idNumberInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231295;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231303;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231337;
      ImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231413;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231420;
      TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231421;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231441;
      TextInputLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231458;
      TextInputLayout idNumberLayout = ViewBindings.findChildViewById(rootView, id);
      if (idNumberLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231630;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231701;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231979;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232027;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232059;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232148;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232149;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232150;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      // Reached only when all lookups above succeeded; the cast assumes the layout's root is a
      // LinearLayout and throws ClassCastException for any other root type.
      return new ActivityPersonalInfoBinding((LinearLayout) rootView, saveButton, nameInput,
          phoneInput, emailInput, addressInput, idNumberInput, firstImage, secondImage, thirdImage,
          nameLayout, phoneLayout, emailLayout, addressLayout, idNumberLayout, progressBar,
          contentLayout, headerText, subtitleText, labelText, valueText, statusText, errorText);
    }
    // Reached only through a break; getResourceName turns the numeric id into its resource name so
    // the message identifies the missing view, and it throws Resources.NotFoundException if the id
    // is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout lacking a required view fails here at bind time instead of later, when a null field
    // would first be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
