/*
 * Maps the shop order detail layout onto typed fields for its buttons, cards, icons, section
 * layouts, text rows, toolbar and divider, and for the error card and the expiry, fulfilment, job,
 * paid-at and receipt rows. inflate creates the view tree from LayoutIds.activityShopOrderDetail
 * and hands it to bind; bind can also wrap a tree inflated elsewhere. bind finds each view in a
 * fixed order, stops at the first missing one and throws with its resource name, and only a
 * complete set reaches the private constructor. Several fields are filled from ids whose names
 * differ from the field, so the lookup in bind, not the field name, tells which view a field
 * holds.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityShopOrderDetailBinding {
  /**
   * Not found by id: bind casts the view it was given to LinearLayout and stores it here.
   */
  private final LinearLayout rootView;

  /**
   * Every public field is final and is non-null in any instance from bind, because bind breaks out
   * before construction on any missing view.
   */
  public final MaterialButton cancelButton;

  public final MaterialButton confirmButton;

  public final MaterialCardView orderCard;

  public final MaterialCardView itemCard;

  public final MaterialCardView summaryCard;

  public final ImageView statusIcon;

  public final ImageView shareIcon;

  public final ImageView backIcon;

  public final LinearLayout detailLayout;

  public final LinearLayout itemsLayout;

  public final LinearLayout paymentLayout;

  public final LinearLayout addressLayout;

  public final LinearLayout actionLayout;

  public final TextView orderIdText;

  /**
   * Filled from ResourceIds.orderDateText.
   */
  public final TextView dateText;

  public final TextView totalText;

  /**
   * Filled from ResourceIds.orderStatusText.
   */
  public final TextView statusText;

  public final TextView customerText;

  public final TextView phoneText;

  public final TextView addressText;

  public final TextView paymentText;

  public final TextView quantityText;

  public final TextView priceText;

  public final TextView discountText;

  public final TextView deliveryText;

  /**
   * Holds the view with id ResourceIds.paymentMethodText.
   */
  public final TextView noteText;

  /**
   * Holds the view with id ResourceIds.transactionSchemeText.
   */
  public final TextView trackingText;

  public final TextView timeText;

  public final TextView codeText;

  public final MaterialToolbar toolbar;

  /**
   * Typed as a plain View, so any view class with the divider id is accepted.
   */
  public final View dividerView;

  public final MaterialCardView cardError;

  public final LinearLayout layoutExpiresAt;

  public final LinearLayout layoutFulfilledAt;

  public final LinearLayout layoutJobId;

  public final LinearLayout layoutPaidAt;

  public final LinearLayout layoutReceiptRow;

  public final TextView textNoPayment;

  /**
   * Private; arguments are stored as given, and bind is responsible for ensuring none is null. The
   * argument order must match the call in bind: many neighbouring parameters share a type, so a
   * swap would compile and silently assign the wrong view.
   */
  private ActivityShopOrderDetailBinding(LinearLayout rootView,
      MaterialButton cancelButton, MaterialButton confirmButton,
      MaterialCardView orderCard, MaterialCardView itemCard,
      MaterialCardView summaryCard, ImageView statusIcon,
      ImageView shareIcon, ImageView backIcon, LinearLayout detailLayout,
      LinearLayout itemsLayout, LinearLayout paymentLayout,
      LinearLayout addressLayout, LinearLayout actionLayout,
      TextView orderIdText, TextView dateText, TextView totalText,
      TextView statusText, TextView customerText, TextView phoneText,
      TextView addressText, TextView paymentText, TextView quantityText,
      TextView priceText, TextView discountText, TextView deliveryText,
      TextView noteText, TextView trackingText, TextView timeText,
      TextView codeText, MaterialToolbar toolbar, View dividerView, MaterialCardView cardError,
      LinearLayout layoutExpiresAt, LinearLayout layoutFulfilledAt, LinearLayout layoutJobId,
      LinearLayout layoutPaidAt, LinearLayout layoutReceiptRow, TextView textNoPayment) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.orderCard = orderCard;
    this.itemCard = itemCard;
    this.summaryCard = summaryCard;
    this.statusIcon = statusIcon;
    this.shareIcon = shareIcon;
    this.backIcon = backIcon;
    this.detailLayout = detailLayout;
    this.itemsLayout = itemsLayout;
    this.paymentLayout = paymentLayout;
    this.addressLayout = addressLayout;
    this.actionLayout = actionLayout;
    this.orderIdText = orderIdText;
    this.dateText = dateText;
    this.totalText = totalText;
    this.statusText = statusText;
    this.customerText = customerText;
    this.phoneText = phoneText;
    this.addressText = addressText;
    this.paymentText = paymentText;
    this.quantityText = quantityText;
    this.priceText = priceText;
    this.discountText = discountText;
    this.deliveryText = deliveryText;
    this.noteText = noteText;
    this.trackingText = trackingText;
    this.timeText = timeText;
    this.codeText = codeText;
    this.toolbar = toolbar;
    this.dividerView = dividerView;
    this.cardError = cardError;
    this.layoutExpiresAt = layoutExpiresAt;
    this.layoutFulfilledAt = layoutFulfilledAt;
    this.layoutJobId = layoutJobId;
    this.layoutPaidAt = layoutPaidAt;
    this.layoutReceiptRow = layoutReceiptRow;
    this.textNoPayment = textNoPayment;
  }

  /**
   * Returns the LinearLayout that bind received. Every field's view lies beneath it, since
   * findChildViewById searches only below the root.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment; the caller places the returned root itself.
   */
  public static ActivityShopOrderDetailBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityShopOrderDetailBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, so it returns the layout root. Passing parent still
    // lets it build layout params for that parent type.
    View root = inflater.inflate(LayoutIds.activityShopOrderDetail, parent, false);
    if (attachToParent) {
      // This runs before bind. If a view is missing, the exception comes after the root has
      // already been added to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind inflates nothing and may be given any view. A root that is not a ViewGroup makes every
   * lookup return null, so bind fails on the first id, cancelButton.
   */
  public static ActivityShopOrderDetailBinding bind(View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // Setting id before each lookup keeps it equal to the view being sought, which is the value
      // the error path reports.
      id = ResourceIds.cancelButton;
      // A view with this id but another class throws ClassCastException here instead of the
      // missing-view error.
      MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = ResourceIds.confirmButton;
      MaterialButton confirmButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = ResourceIds.orderCard;
      MaterialCardView orderCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (orderCard == null) {
        break missingId;
      }

      id = ResourceIds.itemCard;
      MaterialCardView itemCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (itemCard == null) {
        break missingId;
      }

      id = ResourceIds.summaryCard;
      MaterialCardView summaryCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (summaryCard == null) {
        break missingId;
      }

      id = ResourceIds.statusIcon;
      ImageView statusIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = ResourceIds.shareIcon;
      ImageView shareIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      id = ResourceIds.backIcon;
      ImageView backIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      id = ResourceIds.detailLayout;
      LinearLayout detailLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (detailLayout == null) {
        break missingId;
      }

      id = ResourceIds.itemsLayout;
      LinearLayout itemsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (itemsLayout == null) {
        break missingId;
      }

      id = ResourceIds.paymentLayout;
      LinearLayout paymentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (paymentLayout == null) {
        break missingId;
      }

      id = ResourceIds.addressLayout;
      LinearLayout addressLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = ResourceIds.actionLayout;
      LinearLayout actionLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (actionLayout == null) {
        break missingId;
      }

      id = ResourceIds.orderIdText;
      TextView orderIdText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (orderIdText == null) {
        break missingId;
      }

      // The variable name and the id name differ here, as they do later for statusText, noteText
      // and trackingText. Renaming one side does not rename the other.
      id = ResourceIds.orderDateText;
      TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = ResourceIds.totalText;
      TextView totalText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalText == null) {
        break missingId;
      }

      id = ResourceIds.orderStatusText;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.customerText;
      TextView customerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (customerText == null) {
        break missingId;
      }

      id = ResourceIds.phoneText;
      TextView phoneText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (phoneText == null) {
        break missingId;
      }

      id = ResourceIds.addressText;
      TextView addressText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = ResourceIds.paymentText;
      TextView paymentText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (paymentText == null) {
        break missingId;
      }

      id = ResourceIds.quantityText;
      TextView quantityText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (quantityText == null) {
        break missingId;
      }

      id = ResourceIds.priceText;
      TextView priceText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (priceText == null) {
        break missingId;
      }

      id = ResourceIds.discountText;
      TextView discountText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (discountText == null) {
        break missingId;
      }

      id = ResourceIds.deliveryText;
      TextView deliveryText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (deliveryText == null) {
        break missingId;
      }

      // noteText is taken from paymentMethodText and trackingText from transactionSchemeText, so
      // editing those ids in the layout changes which views these fields hold.
      id = ResourceIds.paymentMethodText;
      TextView noteText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = ResourceIds.transactionSchemeText;
      TextView trackingText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (trackingText == null) {
        break missingId;
      }

      id = ResourceIds.timeText;
      TextView timeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = ResourceIds.codeText;
      TextView codeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = ResourceIds.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The divider is kept as a bare View, so no class check beyond View applies to it.
      id = ResourceIds.divider;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = ResourceIds.cardError;
      // From here on no cast is written. findChildViewById is generic, so the target type is
      // inferred from the variable and still checked on assignment, with the same
      // ClassCastException on a mismatch.
      MaterialCardView cardError = ViewBindings.findChildViewById(rootView, id);
      if (cardError == null) {
        break missingId;
      }

      id = ResourceIds.layoutExpiresAt;
      LinearLayout layoutExpiresAt = ViewBindings.findChildViewById(rootView, id);
      if (layoutExpiresAt == null) {
        break missingId;
      }

      id = ResourceIds.layoutFulfilledAt;
      LinearLayout layoutFulfilledAt = ViewBindings.findChildViewById(rootView, id);
      if (layoutFulfilledAt == null) {
        break missingId;
      }

      id = ResourceIds.layoutJobId;
      LinearLayout layoutJobId = ViewBindings.findChildViewById(rootView, id);
      if (layoutJobId == null) {
        break missingId;
      }

      id = ResourceIds.layoutPaidAt;
      LinearLayout layoutPaidAt = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaidAt == null) {
        break missingId;
      }

      id = ResourceIds.layoutReceiptRow;
      LinearLayout layoutReceiptRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutReceiptRow == null) {
        break missingId;
      }

      // textNoPayment is the last lookup, so it is reported as missing only when all earlier views
      // exist. For example, with both layoutPaidAt and textNoPayment absent, the message names
      // layoutPaidAt.
      id = ResourceIds.textNoPayment;
      TextView textNoPayment = ViewBindings.findChildViewById(rootView, id);
      if (textNoPayment == null) {
        break missingId;
      }

      // The LinearLayout cast on the root runs only after every lookup has succeeded. The
      // arguments are positional and must follow the constructor's order.
      return new ActivityShopOrderDetailBinding((LinearLayout) rootView, cancelButton, confirmButton,
          orderCard, itemCard, summaryCard, statusIcon, shareIcon, backIcon, detailLayout,
          itemsLayout, paymentLayout, addressLayout, actionLayout, orderIdText, dateText, totalText,
          statusText, customerText, phoneText, addressText, paymentText, quantityText, priceText,
          discountText, deliveryText, noteText, trackingText, timeText, codeText, toolbar,
          dividerView, cardError, layoutExpiresAt, layoutFulfilledAt, layoutJobId, layoutPaidAt,
          layoutReceiptRow, textNoPayment);
    }
    // Reached only through a break. getResourceName gives the package:type/entry form of id for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so it also propagates out of both inflate
    // overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
