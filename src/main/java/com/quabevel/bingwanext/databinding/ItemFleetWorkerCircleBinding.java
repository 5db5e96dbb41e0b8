/*
 * Binds the fleet worker circle layout: a LinearLayout root with an avatar ImageView, four
 * TextViews and a plain View. bind finds them by ID in that order and builds the instance only if
 * all six exist. inflate just creates the layout and defers to bind, so both entry points run the
 * same checks.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemFleetWorkerCircleBinding {
  private final LinearLayout rootView;

  public final ImageView avatarImage;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  public final TextView fourthText;

  /**
   * Typed only as View, so callers get View methods on it and nothing more specific without a
   * cast.
   */
  public final View indicatorView;

  private ItemFleetWorkerCircleBinding(LinearLayout rootView,
      ImageView avatarImage, TextView firstText, TextView secondText,
      TextView thirdText, TextView fourthText, View indicatorView) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.indicatorView = indicatorView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is used, so the root is returned detached.
   */
  public static ItemFleetWorkerCircleBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemFleetWorkerCircleBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only. Attaching happens next and needs a non-null parent.
    View root = inflater.inflate(LayoutIds.itemFleetWorkerCircle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout. Otherwise ClassCastException is thrown at the return, after
   * all six children have been found.
   */
  public static ItemFleetWorkerCircleBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = ResourceIds.workerAvatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = ResourceIds.workerFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.workerSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.workerThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResourceIds.workerFourthText;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = ResourceIds.workerIndicatorView;
      // Any view carrying this ID satisfies the lookup, because the target type is plain View.
      View indicatorView = ViewBindings.findChildViewById(rootView, id);
      if (indicatorView == null) {
        break missingId;
      }

      return new ItemFleetWorkerCircleBinding((LinearLayout) rootView, avatarImage, firstText,
          secondText, thirdText, fourthText, indicatorView);
    }
    // For example, if the avatar and the first three texts exist but workerFourthText does not, id
    // equals ResourceIds.workerFourthText here and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
