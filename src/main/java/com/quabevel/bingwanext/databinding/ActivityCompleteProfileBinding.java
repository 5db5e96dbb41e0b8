/*
 * Binds the views of LayoutIds.activity_complete_profile to typed fields, following an
 * inflate-then-bind path. inflate optionally attaches the root to a parent and calls bind. bind
 * checks eleven child ids in field order and throws a NullPointerException naming the first absent
 * one. The root itself must be a ConstraintLayout, which is checked by a cast only after all
 * lookups pass.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityCompleteProfileBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final TextInputEditText etFirstName;

  @NonNull
  public final TextInputEditText etPhone;

  /**
   * The three edit texts are checked before their three TextInputLayout wrappers, so a layout
   * missing both etPhone and layoutPhone reports etPhone.
   */
  @NonNull
  public final TextInputEditText etSecondName;

  @NonNull
  public final TextInputLayout layoutFirstName;

  @NonNull
  public final TextInputLayout layoutPhone;

  @NonNull
  public final TextInputLayout layoutSecondName;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvSubtitle2;

  @NonNull
  public final TextView tvTitle;

  /**
   * Parameter order must match the call in bind. Three TextInputEditText, three TextInputLayout
   * and three TextView arguments share types, so a swap within one type compiles yet binds the
   * wrong view.
   */
  private ActivityCompleteProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnContinue, @NonNull TextInputEditText etFirstName,
      @NonNull TextInputEditText etPhone, @NonNull TextInputEditText etSecondName,
      @NonNull TextInputLayout layoutFirstName, @NonNull TextInputLayout layoutPhone,
      @NonNull TextInputLayout layoutSecondName, @NonNull ProgressBar pbLoading,
      @NonNull TextView tvSubtitle, @NonNull TextView tvSubtitle2, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.etFirstName = etFirstName;
    this.etPhone = etPhone;
    this.etSecondName = etSecondName;
    this.layoutFirstName = layoutFirstName;
    this.layoutPhone = layoutPhone;
    this.layoutSecondName = layoutSecondName;
    this.pbLoading = pbLoading;
    this.tvSubtitle = tvSubtitle;
    this.tvSubtitle2 = tvSubtitle2;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the root as the ConstraintLayout it was cast to in bind.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no parent for layout parameters, and nothing attached.
   */
  @NonNull
  public static ActivityCompleteProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompleteProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here; attaching happens in the next step, and a true
    // attachToParent with a null parent fails with a NullPointerException at addView.
    View root = inflater.inflate(LayoutIds.activity_complete_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCompleteProfileBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Because id is reassigned before every lookup, the value left at the break is always the
    // failing id. For example, a missing tvSubtitle2 leaves id equal to ResourceIds.tvSubtitle2
    // after nine successful lookups.
    missingId: {
      id = ResourceIds.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = ResourceIds.etFirstName;
      TextInputEditText etFirstName = ViewBindings.findChildViewById(rootView, id);
      if (etFirstName == null) {
        break missingId;
      }

      id = ResourceIds.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = ResourceIds.etSecondName;
      TextInputEditText etSecondName = ViewBindings.findChildViewById(rootView, id);
      if (etSecondName == null) {
        break missingId;
      }

      id = ResourceIds.layoutFirstName;
      TextInputLayout layoutFirstName = ViewBindings.findChildViewById(rootView, id);
      if (layoutFirstName == null) {
        break missingId;
      }

      id = ResourceIds.layoutPhone;
      TextInputLayout layoutPhone = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhone == null) {
        break missingId;
      }

      id = ResourceIds.layoutSecondName;
      TextInputLayout layoutSecondName = ViewBindings.findChildViewById(rootView, id);
      if (layoutSecondName == null) {
        break missingId;
      }

      id = ResourceIds.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = ResourceIds.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = ResourceIds.tvSubtitle2;
      TextView tvSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle2 == null) {
        break missingId;
      }

      id = ResourceIds.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout is rejected here with ClassCastException, and only
      // once every child has been found.
      return new ActivityCompleteProfileBinding((ConstraintLayout) rootView, btnContinue,
          etFirstName, etPhone, etSecondName, layoutFirstName, layoutPhone, layoutSecondName,
          pbLoading, tvSubtitle, tvSubtitle2, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the id's full resource name from
    // getResourceName.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
