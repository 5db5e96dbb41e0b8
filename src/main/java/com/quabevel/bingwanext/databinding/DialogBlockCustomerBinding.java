/*
 * Binds a dialog layout with one text input as a non-null field, reached through the inflate
 * overloads or by calling bind on an existing tree.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class DialogBlockCustomerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText input;

  private DialogBlockCustomerBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText input) {
    this.rootView = rootView;
    this.input = input;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBlockCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBlockCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so a given parent only supplies layout parameters. Adding to it
    // happens only when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(LayoutIds.dialogBlockCustomer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBlockCustomerBinding bind(@NonNull View rootView) {
    int id;
    // There is only one lookup, so the labeled block either returns the holder or falls through
    // with id set to that single input's id.
    missingId: {
      id = ResourceIds.inputBlockReason;
      TextInputEditText input = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new DialogBlockCustomerBinding((LinearLayout) rootView, input);
    }
    // Reached only when the input was not found. The message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
