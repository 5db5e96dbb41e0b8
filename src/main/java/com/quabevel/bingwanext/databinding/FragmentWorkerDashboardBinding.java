/*
 * Binds a dashboard layout whose root is a NestedScrollView and exposes thirteen of its descendant
 * views as final fields. The two inflate methods build the tree from the layout and hand the root
 * to bind. bind can also be called directly on a root that was inflated elsewhere. bind resolves
 * each child by id in a fixed order and throws on the first absent one, so a returned instance
 * always has every field set.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * Only bind calls the private constructor, so no instance exists with a missing view.
 */
public final class FragmentWorkerDashboardBinding {
  /**
   * bind casts the incoming root to NestedScrollView. A root of any other type therefore fails
   * with ClassCastException after the child lookups, not with the missing-view message.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton firstButton;

  @NonNull
  public final MaterialButton secondButton;

  @NonNull
  public final MaterialButton thirdButton;

  @NonNull
  public final MaterialCardView firstCard;

  @NonNull
  public final MaterialCardView secondCard;

  @NonNull
  public final TextInputEditText inputEditText;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * Typed as plain View, so the lookup accepts a view of any class under this id. Callers get only
   * View methods unless they cast.
   */
  @NonNull
  public final View contentView;

  @NonNull
  public final TextView firstTextView;

  @NonNull
  public final TextView secondTextView;

  @NonNull
  public final TextView thirdTextView;

  @NonNull
  public final TextView fourthTextView;

  /**
   * Stores the references bind has already checked. It performs no lookups itself.
   */
  private FragmentWorkerDashboardBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton firstButton, @NonNull MaterialButton secondButton,
      @NonNull MaterialButton thirdButton, @NonNull MaterialCardView firstCard,
      @NonNull MaterialCardView secondCard, @NonNull TextInputEditText inputEditText,
      @NonNull TextInputLayout inputLayout, @NonNull LinearLayout linearLayout,
      @NonNull View contentView, @NonNull TextView firstTextView, @NonNull TextView secondTextView,
      @NonNull TextView thirdTextView, @NonNull TextView fourthTextView) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.firstCard = firstCard;
    this.secondCard = secondCard;
    this.inputEditText = inputEditText;
    this.inputLayout = inputLayout;
    this.linearLayout = linearLayout;
    this.contentView = contentView;
    this.firstTextView = firstTextView;
    this.secondTextView = secondTextView;
    this.thirdTextView = thirdTextView;
    this.fourthTextView = fourthTextView;
  }

  /**
   * Returns the NestedScrollView passed to bind, without a cast at the call site.
   */
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container.
   */
  @NonNull
  public static FragmentWorkerDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params during inflation, but the inflater never attaches the root
   * itself. addView does that only when attachToParent is true, which requires a non-null parent.
   */
  @NonNull
  public static FragmentWorkerDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.fragment_worker_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any addView, so a lookup failure leaves the root already attached to parent.
    return bind(root);
  }

  /**
   * Checks the thirteen ids in field order. It reports only the first one that is absent, even if
   * several are missing.
   */
  @NonNull
  public static FragmentWorkerDashboardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // If both the first card and the fourth text view are absent, the block breaks at
    // worker_dashboard_first_card, and that is the only id named in the exception.
    missingId: {
      id = ResourceIds.worker_dashboard_first_button;
      MaterialButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_second_button;
      MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_third_button;
      MaterialButton thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_first_card;
      MaterialCardView firstCard = ViewBindings.findChildViewById(rootView, id);
      if (firstCard == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_second_card;
      MaterialCardView secondCard = ViewBindings.findChildViewById(rootView, id);
      if (secondCard == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_input_edit_text;
      TextInputEditText inputEditText = ViewBindings.findChildViewById(rootView, id);
      if (inputEditText == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_input_layout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_linear_layout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // Any view with this id satisfies the check, because the variable is typed as View.
      id = ResourceIds.worker_dashboard_content_view;
      View contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_first_text_view;
      TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_second_text_view;
      TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_third_text_view;
      TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (thirdTextView == null) {
        break missingId;
      }

      id = ResourceIds.worker_dashboard_fourth_text_view;
      TextView fourthTextView = ViewBindings.findChildViewById(rootView, id);
      if (fourthTextView == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups return non-null.
      return new FragmentWorkerDashboardBinding(
          (NestedScrollView) rootView, firstButton, secondButton, thirdButton, firstCard, secondCard,
          inputEditText, inputLayout, linearLayout, contentView, firstTextView, secondTextView,
          thirdTextView, fourthTextView);
    }
    // getResourceName converts the id left by the break into a readable name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
