/*
 * Holds typed references to the views of the LayoutIds.dialogTestSms layout: a text input, a
 * spinner and a text view under a LinearLayout root. inflate builds the tree and passes its root
 * to bind. bind looks up the three children in a fixed order and throws a NullPointerException
 * naming the first id it cannot find, so no field is ever null.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class DialogTestSmsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText input;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView textView;

  /**
   * The arguments are of three distinct view types, so a misordered call fails to compile; only
   * bind calls this constructor.
   */
  private DialogTestSmsBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText input,
      @NonNull Spinner spinner, @NonNull TextView textView) {
    this.rootView = rootView;
    this.input = input;
    this.spinner = spinner;
    this.textView = textView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTestSmsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTestSmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not the parent, reaches bind; attaching
    // happens at most once below.
    View root = inflater.inflate(LayoutIds.dialogTestSms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTestSmsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = ResourceIds.resourceId2131231374;
      // A found view is cast to the field's type, so a view of another type under this id throws
      // ClassCastException.
      TextInputEditText input = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131231778;
      Spinner spinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = ResourceIds.resourceId2131232032;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new DialogTestSmsBinding((LinearLayout) rootView, input, spinner, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
