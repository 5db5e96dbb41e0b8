/*
 * Exposes the splash layout's logo, progress bar and two texts as typed fields under a
 * ConstraintLayout root. inflate builds the tree from LayoutIds.activitySplash and passes it to
 * bind. bind finds each view in turn and builds the binding only when all four exist; otherwise it
 * throws with the first missing id.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivitySplashBinding {
  private final ConstraintLayout rootView;

  public final ImageView logoImage;

  /**
   * Found under ResourceIds.loader, the same id the server-transactions binding uses for its
   * progress bar.
   */
  public final ProgressBar progressBar;

  /**
   * Filled from ResourceIds.splashTitleText, and subtitleText from splashSubtitleText; the field
   * names drop the splash prefix.
   */
  public final TextView titleText;

  public final TextView subtitleText;

  private ActivitySplashBinding(ConstraintLayout rootView, ImageView logoImage,
      ProgressBar progressBar, TextView titleText,
      TextView subtitleText) {
    this.rootView = rootView;
    this.logoImage = logoImage;
    this.progressBar = progressBar;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivitySplashBinding inflate(LayoutInflater inflater) {
    // Passes a null parent, so the root's own layout attributes get no parent params, and it stays
    // unattached.
    return inflate(inflater, null, false);
  }

  public static ActivitySplashBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the layout root as the return value. The next step attaches it only on
    // request and needs a non-null parent then.
    View root = inflater.inflate(LayoutIds.activitySplash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySplashBinding bind(View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // Lookups run in field order. If the logo is present but the loader is not, id is left at
      // ResourceIds.loader and the two text lookups never run.
      id = ResourceIds.logoImage;
      ImageView logoImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = ResourceIds.loader;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResourceIds.splashTitleText;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.splashSubtitleText;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after the four lookups pass; any other root type
      // throws ClassCastException here.
      return new ActivitySplashBinding((ConstraintLayout) rootView, logoImage, progressBar,
          titleText, subtitleText);
    }
    // Reached only by a break, with id naming the first absent view; getResourceName turns it into
    // a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
