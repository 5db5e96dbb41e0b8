/*
 * Binds a dialog layout with two spinners and two labels as non-null fields. The inflate overloads
 * build the tree and pass its root to bind, which resolves all four children by id. bind stops
 * with an exception naming the first missing id, and otherwise builds the holder from the root and
 * the four views.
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

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class DialogCsvColumnPickerBinding {
  /**
   * Root of the tree. bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView firstLabel;

  /**
   * Only the spinner views are held. No adapter or selection is set on them by this class.
   */
  @NonNull
  public final Spinner firstSpinner;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final Spinner secondSpinner;

  /**
   * Spinners come before labels here, the reverse of the field declarations. bind passes its
   * arguments in this constructor order, so a change to one must be matched in the other.
   */
  private DialogCsvColumnPickerBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner firstSpinner, @NonNull Spinner secondSpinner, @NonNull TextView firstLabel,
      @NonNull TextView secondLabel) {
    this.rootView = rootView;
    this.firstSpinner = firstSpinner;
    this.secondSpinner = secondSpinner;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCsvColumnPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCsvColumnPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so a given parent only supplies layout parameters. The tree is
    // attached only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(LayoutIds.dialogCsvColumnPicker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCsvColumnPickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Both spinners are looked up before the labels, so if a spinner and a label are both
      // missing, the spinner's id is reported.
      id = ResourceIds.csvFirstSpinner;
      Spinner firstSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (firstSpinner == null) {
        break missingId;
      }

      id = ResourceIds.csvSecondSpinner;
      Spinner secondSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (secondSpinner == null) {
        break missingId;
      }

      id = ResourceIds.csvFirstLabel;
      TextView firstLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = ResourceIds.csvSecondLabel;
      TextView secondLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      // The root is cast only after all four children were found.
      return new DialogCsvColumnPickerBinding((LinearLayout) rootView, firstSpinner, secondSpinner,
          firstLabel, secondLabel);
    }
    // getResourceName maps the missing id to its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
