/*
 * Binds a promotion redemption layout rooted at a ConstraintLayout, exposing a back image button,
 * redeem and cancel buttons, a promotion image, details and actions layouts, a progress bar and
 * title, description, price, status and header texts. Both inflate variants pass the inflated view
 * to bind, which resolves all twelve required children in a fixed order and either returns an
 * immutable binding or throws naming the first absent view. All references are final and set once
 * in the private constructor.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

public final class ActivityPromotionRedemptionBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final MaterialButton redeemButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final ImageView promotionImage;

  @NonNull
  public final LinearLayout detailsLayout;

  @NonNull
  public final LinearLayout actionsLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView priceText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView headerText;

  /**
   * Stores the views exactly as bind supplies them; it does no null checks, so bind must have
   * found every view before calling it.
   */
  private ActivityPromotionRedemptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull MaterialButton redeemButton,
      @NonNull MaterialButton cancelButton, @NonNull ImageView promotionImage,
      @NonNull LinearLayout detailsLayout, @NonNull LinearLayout actionsLayout,
      @NonNull ProgressBar progressBar, @NonNull TextView titleText,
      @NonNull TextView descriptionText, @NonNull TextView priceText, @NonNull TextView statusText,
      @NonNull TextView headerText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.redeemButton = redeemButton;
    this.cancelButton = cancelButton;
    this.promotionImage = promotionImage;
    this.detailsLayout = detailsLayout;
    this.actionsLayout = actionsLayout;
    this.progressBar = progressBar;
    this.titleText = titleText;
    this.descriptionText = descriptionText;
    this.priceText = priceText;
    this.statusText = statusText;
    this.headerText = headerText;
  }

  /**
   * Returns the root passed to bind, typed as ConstraintLayout after the cast there.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPromotionRedemptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, leaving the caller to place the root view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPromotionRedemptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout's own root and parent, if given,
    // only supplies its layout parameters.
    View root = inflater.inflate(app.res.LayoutIds.activity_promotion_redemption, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPromotionRedemptionBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // id is set before each lookup and is not changed on a break, so the exception names exactly
    // the view that failed; the order decides which one is reported when several are missing.
    missingId: {
      id = app.res.ResourceIds.resourceId2131230949;
      // findChildViewById returns null when nothing beneath rootView has this id, which sends
      // control to the message below.
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131230958;
      MaterialButton redeemButton = ViewBindings.findChildViewById(rootView, id);
      if (redeemButton == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131230977;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231334;
      ImageView promotionImage = ViewBindings.findChildViewById(rootView, id);
      if (promotionImage == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231417;
      LinearLayout detailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailsLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231455;
      LinearLayout actionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionsLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231630;
      // The progress bar is required like the other views, so a layout without it fails here
      // instead of producing a binding with a null progress bar.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231980;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232107;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232111;
      TextView priceText = ViewBindings.findChildViewById(rootView, id);
      if (priceText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232126;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.headerText;
      // headerText is checked last, so its absence is reported only when all eleven earlier views
      // were found.
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the cast throws ClassCastException if the
      // inflated root is not a ConstraintLayout.
      return new ActivityPromotionRedemptionBinding((ConstraintLayout) rootView, backButton,
          redeemButton, cancelButton, promotionImage, detailsLayout, actionsLayout, progressBar,
          titleText, descriptionText, priceText, statusText, headerText);
    }
    // getResourceName turns the failing id into its resource name for the message and throws
    // Resources.NotFoundException for an id these resources do not contain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
