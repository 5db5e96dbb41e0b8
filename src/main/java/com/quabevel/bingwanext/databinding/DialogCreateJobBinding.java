/*
 * Binds a dialog layout with one text input and its input layout as non-null fields, through the
 * inflate overloads or by passing an existing tree to bind. bind fails with a named-id exception
 * if either child is absent.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class DialogCreateJobBinding {
  /**
   * Root of the tree. bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final TextInputEditText input;

  private DialogCreateJobBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout inputLayout, @NonNull TextInputEditText input) {
    this.rootView = rootView;
    this.inputLayout = inputLayout;
    this.input = input;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateJobBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateJobBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so a given parent only supplies layout parameters. Attaching happens
    // only when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(LayoutIds.dialogCreateJob, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateJobBinding bind(@NonNull View view) {
    int id;
    missingId: {
      // The input layout is searched before the input, so when both are missing the message names
      // the layout's id.
      id = ResourceIds.createJobInputLayout;
      TextInputLayout inputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = ResourceIds.createJobInput;
      TextInputEditText input = (TextInputEditText) ViewBindings.findChildViewById(view, id);
      if (input == null) {
        break missingId;
      }

      // The root is cast last, so a root that is not a LinearLayout throws ClassCastException
      // after both children were found.
      return new DialogCreateJobBinding((LinearLayout) view, inputLayout, input);
    }
    // Reached only through a break. The message carries the full resource name of the id that was
    // missing.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
