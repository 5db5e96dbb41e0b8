/*
 * Gives typed handles to the views of the activity_transaction_detail_enhanced layout. Either
 * inflate overload builds the tree from LayoutIds.activity_transaction_detail_enhanced and passes
 * its root to bind. bind looks up each required child by its ResourceIds entry, one after another,
 * and hands all of them to the private constructor, which stores them in final fields. If any
 * lookup finds nothing, bind stops there and throws a NullPointerException naming that resource,
 * so a binding object exists only when every view was found. The root itself must be a
 * CoordinatorLayout, since bind casts it without a check.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

/** Holds the views of the activity_transaction_detail_enhanced layout. */
public final class ActivityTransactionDetailEnhancedBinding {
  /**
   * Root of the bound tree, exposed only through getRoot. It is the view passed to bind, not a
   * looked-up child, so it needs no ResourceIds entry of its own.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Buttons come first in both the field list and the bind lookups. The binding only holds them
   * and attaches no listeners or text of its own.
   */
  @NonNull
  public final MaterialButton buttonBlockCustomer;

  @NonNull
  public final MaterialButton buttonCancelOrShare;

  @NonNull
  public final MaterialButton buttonCopyMessage;

  @NonNull
  public final MaterialButton buttonCopyPhone;

  @NonNull
  public final MaterialButton buttonCopyReceipt;

  @NonNull
  public final MaterialButton buttonCopyUssd;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonMarkSuccess;

  @NonNull
  public final MaterialButton buttonRetryAction;

  /**
   * Five cards, each found by id like every other field. bind sets nothing on them, so their
   * visibility and content stay as the layout declares until a caller changes them.
   */
  @NonNull
  public final MaterialCardView cardCommission;

  @NonNull
  public final MaterialCardView cardError;

  @NonNull
  public final MaterialCardView cardRawMessage;

  @NonNull
  public final MaterialCardView cardStatus;

  @NonNull
  public final MaterialCardView cardUssdResponse;

  /**
   * Header rows for four sections named Mpesa, Technical, Timeline and Ussd. Each has a chevron
   * ImageView and a content LinearLayout with the same section name, but they are paired by name
   * only, since this class links none of them together.
   */
  @NonNull
  public final LinearLayout headerMpesa;

  @NonNull
  public final LinearLayout headerTechnical;

  @NonNull
  public final LinearLayout headerTimeline;

  @NonNull
  public final LinearLayout headerUssd;

  /**
   * Chevron icons, one per section header above. As plain ImageView fields, any change to their
   * image or rotation is left to the caller.
   */
  @NonNull
  public final ImageView iconMpesaChevron;

  @NonNull
  public final ImageView iconTechnicalChevron;

  @NonNull
  public final ImageView iconTimelineChevron;

  @NonNull
  public final ImageView iconUssdChevron;

  /**
   * Content containers for the four sections, plus layoutRetryInfo. They are typed as
   * LinearLayout, so the layout file must declare each as LinearLayout or a subclass, or the
   * assignment in bind fails with ClassCastException at run time.
   */
  @NonNull
  public final LinearLayout layoutMpesaContent;

  @NonNull
  public final LinearLayout layoutRetryInfo;

  @NonNull
  public final LinearLayout layoutTechnicalContent;

  @NonNull
  public final LinearLayout layoutTimelineContent;

  /**
   * Two timeline rows whose names match textUssdCompletedAt and textUssdDialedAt further down.
   * Nothing in this class ties a row to its text view.
   */
  @NonNull
  public final LinearLayout layoutTimelineUssdCompleted;

  @NonNull
  public final LinearLayout layoutTimelineUssdStarted;

  @NonNull
  public final LinearLayout layoutUssdContent;

  /**
   * statusBadge and the TextView fields after it form the largest group. Because they share one
   * type, the compiler cannot catch two of them being swapped in the constructor call at the end
   * of bind.
   */
  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final TextView textAmount;

  @NonNull
  public final TextView textAvatarInitials;

  @NonNull
  public final TextView textCommissionAmount;

  @NonNull
  public final TextView textCommissionProcessed;

  @NonNull
  public final TextView textCustomerName;

  @NonNull
  public final TextView textDuration;

  @NonNull
  public final TextView textErrorMessage;

  @NonNull
  public final TextView textErrorType;

  @NonNull
  public final TextView textHeaderOfferCategory;

  @NonNull
  public final TextView textOfferId;

  @NonNull
  public final TextView textOfferName;

  @NonNull
  public final TextView textPhoneNumber;

  @NonNull
  public final TextView textRawMessage;

  @NonNull
  public final TextView textReceiptCode;

  @NonNull
  public final TextView textReceivedAt;

  /**
   * textRetryCount, textRetryCountDetail and textRetryCountdown differ only in suffix. Check the
   * ResourceIds name used in bind before wiring one, since a mix-up still compiles.
   */
  @NonNull
  public final TextView textRetryCount;

  @NonNull
  public final TextView textRetryCountDetail;

  @NonNull
  public final TextView textRetryCountdown;

  @NonNull
  public final TextView textSimSlot;

  @NonNull
  public final TextView textToppedUpBadge;

  @NonNull
  public final TextView textTransactionId;

  @NonNull
  public final TextView textTransactionStatus;

  @NonNull
  public final TextView textUssdCompletedAt;

  @NonNull
  public final TextView textUssdDialedAt;

  @NonNull
  public final TextView textUssdResponse;

  /**
   * This is the androidx.appcompat Toolbar, not android.widget.Toolbar, so the layout must declare
   * that class for the cast in bind to succeed. It is the last lookup bind makes.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so bind is the only way to build a binding. It does no checks and stores each
   * argument as given, relying on bind having found every view first. The parameter order must
   * match the argument order in bind exactly.
   */
  private ActivityTransactionDetailEnhancedBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton buttonBlockCustomer, @NonNull MaterialButton buttonCancelOrShare,
      @NonNull MaterialButton buttonCopyMessage, @NonNull MaterialButton buttonCopyPhone,
      @NonNull MaterialButton buttonCopyReceipt, @NonNull MaterialButton buttonCopyUssd,
      @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonMarkSuccess,
      @NonNull MaterialButton buttonRetryAction, @NonNull MaterialCardView cardCommission,
      @NonNull MaterialCardView cardError, @NonNull MaterialCardView cardRawMessage,
      @NonNull MaterialCardView cardStatus, @NonNull MaterialCardView cardUssdResponse,
      @NonNull LinearLayout headerMpesa, @NonNull LinearLayout headerTechnical,
      @NonNull LinearLayout headerTimeline, @NonNull LinearLayout headerUssd,
      @NonNull ImageView iconMpesaChevron, @NonNull ImageView iconTechnicalChevron,
      @NonNull ImageView iconTimelineChevron, @NonNull ImageView iconUssdChevron,
      @NonNull LinearLayout layoutMpesaContent, @NonNull LinearLayout layoutRetryInfo,
      @NonNull LinearLayout layoutTechnicalContent, @NonNull LinearLayout layoutTimelineContent,
      @NonNull LinearLayout layoutTimelineUssdCompleted,
      @NonNull LinearLayout layoutTimelineUssdStarted, @NonNull LinearLayout layoutUssdContent,
      @NonNull TextView statusBadge, @NonNull TextView textAmount,
      @NonNull TextView textAvatarInitials, @NonNull TextView textCommissionAmount,
      @NonNull TextView textCommissionProcessed, @NonNull TextView textCustomerName,
      @NonNull TextView textDuration, @NonNull TextView textErrorMessage,
      @NonNull TextView textErrorType, @NonNull TextView textHeaderOfferCategory,
      @NonNull TextView textOfferId, @NonNull TextView textOfferName,
      @NonNull TextView textPhoneNumber, @NonNull TextView textRawMessage,
      @NonNull TextView textReceiptCode, @NonNull TextView textReceivedAt,
      @NonNull TextView textRetryCount, @NonNull TextView textRetryCountDetail,
      @NonNull TextView textRetryCountdown, @NonNull TextView textSimSlot,
      @NonNull TextView textToppedUpBadge, @NonNull TextView textTransactionId,
      @NonNull TextView textTransactionStatus, @NonNull TextView textUssdCompletedAt,
      @NonNull TextView textUssdDialedAt, @NonNull TextView textUssdResponse,
      @NonNull Toolbar toolbar) {
    // Plain field stores in parameter order. Nothing else runs, so constructing a binding has no
    // effect on the views themselves.
    this.rootView = rootView;
    this.buttonBlockCustomer = buttonBlockCustomer;
    this.buttonCancelOrShare = buttonCancelOrShare;
    this.buttonCopyMessage = buttonCopyMessage;
    this.buttonCopyPhone = buttonCopyPhone;
    this.buttonCopyReceipt = buttonCopyReceipt;
    this.buttonCopyUssd = buttonCopyUssd;
    this.buttonDelete = buttonDelete;
    this.buttonMarkSuccess = buttonMarkSuccess;
    this.buttonRetryAction = buttonRetryAction;
    this.cardCommission = cardCommission;
    this.cardError = cardError;
    this.cardRawMessage = cardRawMessage;
    this.cardStatus = cardStatus;
    this.cardUssdResponse = cardUssdResponse;
    this.headerMpesa = headerMpesa;
    this.headerTechnical = headerTechnical;
    this.headerTimeline = headerTimeline;
    this.headerUssd = headerUssd;
    this.iconMpesaChevron = iconMpesaChevron;
    this.iconTechnicalChevron = iconTechnicalChevron;
    this.iconTimelineChevron = iconTimelineChevron;
    this.iconUssdChevron = iconUssdChevron;
    this.layoutMpesaContent = layoutMpesaContent;
    this.layoutRetryInfo = layoutRetryInfo;
    this.layoutTechnicalContent = layoutTechnicalContent;
    this.layoutTimelineContent = layoutTimelineContent;
    this.layoutTimelineUssdCompleted = layoutTimelineUssdCompleted;
    this.layoutTimelineUssdStarted = layoutTimelineUssdStarted;
    this.layoutUssdContent = layoutUssdContent;
    this.statusBadge = statusBadge;
    this.textAmount = textAmount;
    this.textAvatarInitials = textAvatarInitials;
    this.textCommissionAmount = textCommissionAmount;
    this.textCommissionProcessed = textCommissionProcessed;
    this.textCustomerName = textCustomerName;
    this.textDuration = textDuration;
    this.textErrorMessage = textErrorMessage;
    this.textErrorType = textErrorType;
    this.textHeaderOfferCategory = textHeaderOfferCategory;
    this.textOfferId = textOfferId;
    this.textOfferName = textOfferName;
    this.textPhoneNumber = textPhoneNumber;
    this.textRawMessage = textRawMessage;
    this.textReceiptCode = textReceiptCode;
    this.textReceivedAt = textReceivedAt;
    this.textRetryCount = textRetryCount;
    this.textRetryCountDetail = textRetryCountDetail;
    this.textRetryCountdown = textRetryCountdown;
    this.textSimSlot = textSimSlot;
    this.textToppedUpBadge = textToppedUpBadge;
    this.textTransactionId = textTransactionId;
    this.textTransactionStatus = textTransactionStatus;
    this.textUssdCompletedAt = textUssdCompletedAt;
    this.textUssdDialedAt = textUssdDialedAt;
    this.textUssdResponse = textUssdResponse;
    this.toolbar = toolbar;
  }

  /**
   * Returns the same CoordinatorLayout passed to bind on every call. For the inflate overloads
   * this is the inflated layout root, never the parent ViewGroup.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate with no parent and no attach. The root gets no layout params from a
   * parent, and the caller places it somewhere later.
   */
  @NonNull
  public static ActivityTransactionDetailEnhancedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates and binds in one step. When a parent is given, it supplies layout params to the root
   * during inflation even when attachToParent is false.
   */
  @NonNull
  public static ActivityTransactionDetailEnhancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view by hand below keeps the return value of
    // LayoutInflater.inflate as the layout root. With true it would return the parent, and bind
    // would then search the wrong tree and cast the parent to CoordinatorLayout.
    View root = inflater.inflate(LayoutIds.activity_transaction_detail_enhanced, parent, false);
    // attachToParent true needs a non-null parent. With null, the addView call below throws a
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so if a view is missing the exception is thrown while the
    // root is already added to parent.
    return bind(root);
  }

  /**
   * Builds a binding from an already inflated tree. Lookups run in a fixed order and each fails
   * fast: the first missing view ends the method with an exception, and nothing found before it is
   * kept.
   */
  @NonNull
  public static ActivityTransactionDetailEnhancedBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. After a break it still names the view that failed,
    // which the code after the block turns into the message.
    int id;
    // Labeled block used as a jump target: every break missingId leaves it and falls through to
    // the throw below. The successful path returns from inside the block and never reaches that
    // code.
    missingId: {
      // id is set before each findChildViewById call, not after, so it is already correct if the
      // result is null and the block is left.
      id = ResourceIds.buttonBlockCustomer;
      // findChildViewById scans the root's children and their subtrees, so a view with this id on
      // the root itself is not found. The result is cast to MaterialButton on assignment, and a
      // view of another type throws ClassCastException.
      MaterialButton buttonBlockCustomer = ViewBindings.findChildViewById(rootView, id);
      // If the root is not a ViewGroup, findChildViewById returns null here, so bind reports
      // buttonBlockCustomer as missing before the CoordinatorLayout cast is ever reached.
      if (buttonBlockCustomer == null) {
        break missingId;
      }
      id = ResourceIds.buttonCancelOrShare;
      MaterialButton buttonCancelOrShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelOrShare == null) {
        break missingId;
      }
      id = ResourceIds.buttonCopyMessage;
      MaterialButton buttonCopyMessage = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyMessage == null) {
        break missingId;
      }
      id = ResourceIds.buttonCopyPhone;
      MaterialButton buttonCopyPhone = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyPhone == null) {
        break missingId;
      }
      id = ResourceIds.buttonCopyReceipt;
      MaterialButton buttonCopyReceipt = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyReceipt == null) {
        break missingId;
      }
      id = ResourceIds.buttonCopyUssd;
      MaterialButton buttonCopyUssd = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyUssd == null) {
        break missingId;
      }
      id = ResourceIds.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }
      id = ResourceIds.buttonMarkSuccess;
      MaterialButton buttonMarkSuccess = ViewBindings.findChildViewById(rootView, id);
      if (buttonMarkSuccess == null) {
        break missingId;
      }
      id = ResourceIds.buttonRetryAction;
      MaterialButton buttonRetryAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonRetryAction == null) {
        break missingId;
      }
      // Worked case: if cardCommission is absent, id still equals ResourceIds.cardCommission at
      // this break, the nine buttons found above are dropped, and the exception names
      // cardCommission.
      id = ResourceIds.cardCommission;
      MaterialCardView cardCommission = ViewBindings.findChildViewById(rootView, id);
      if (cardCommission == null) {
        break missingId;
      }
      id = ResourceIds.cardError;
      MaterialCardView cardError = ViewBindings.findChildViewById(rootView, id);
      if (cardError == null) {
        break missingId;
      }
      id = ResourceIds.cardRawMessage;
      MaterialCardView cardRawMessage = ViewBindings.findChildViewById(rootView, id);
      if (cardRawMessage == null) {
        break missingId;
      }
      id = ResourceIds.cardStatus;
      MaterialCardView cardStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }
      id = ResourceIds.cardUssdResponse;
      MaterialCardView cardUssdResponse = ViewBindings.findChildViewById(rootView, id);
      if (cardUssdResponse == null) {
        break missingId;
      }
      // Lookups follow the field order, so when several views are missing only the first in this
      // sequence is reported. With headerMpesa and toolbar both absent, the message names
      // headerMpesa.
      id = ResourceIds.headerMpesa;
      LinearLayout headerMpesa = ViewBindings.findChildViewById(rootView, id);
      if (headerMpesa == null) {
        break missingId;
      }
      id = ResourceIds.headerTechnical;
      LinearLayout headerTechnical = ViewBindings.findChildViewById(rootView, id);
      if (headerTechnical == null) {
        break missingId;
      }
      id = ResourceIds.headerTimeline;
      LinearLayout headerTimeline = ViewBindings.findChildViewById(rootView, id);
      if (headerTimeline == null) {
        break missingId;
      }
      id = ResourceIds.headerUssd;
      LinearLayout headerUssd = ViewBindings.findChildViewById(rootView, id);
      if (headerUssd == null) {
        break missingId;
      }
      id = ResourceIds.iconMpesaChevron;
      ImageView iconMpesaChevron = ViewBindings.findChildViewById(rootView, id);
      if (iconMpesaChevron == null) {
        break missingId;
      }
      id = ResourceIds.iconTechnicalChevron;
      ImageView iconTechnicalChevron = ViewBindings.findChildViewById(rootView, id);
      if (iconTechnicalChevron == null) {
        break missingId;
      }
      id = ResourceIds.iconTimelineChevron;
      ImageView iconTimelineChevron = ViewBindings.findChildViewById(rootView, id);
      if (iconTimelineChevron == null) {
        break missingId;
      }
      id = ResourceIds.iconUssdChevron;
      ImageView iconUssdChevron = ViewBindings.findChildViewById(rootView, id);
      if (iconUssdChevron == null) {
        break missingId;
      }
      // The type of each local decides the cast. Changing a view's class in the layout needs a
      // matching change to both the field and this local.
      id = ResourceIds.layoutMpesaContent;
      LinearLayout layoutMpesaContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutMpesaContent == null) {
        break missingId;
      }
      id = ResourceIds.layoutRetryInfo;
      LinearLayout layoutRetryInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutRetryInfo == null) {
        break missingId;
      }
      id = ResourceIds.layoutTechnicalContent;
      LinearLayout layoutTechnicalContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutTechnicalContent == null) {
        break missingId;
      }
      id = ResourceIds.layoutTimelineContent;
      LinearLayout layoutTimelineContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutTimelineContent == null) {
        break missingId;
      }
      id = ResourceIds.layoutTimelineUssdCompleted;
      LinearLayout layoutTimelineUssdCompleted = ViewBindings.findChildViewById(rootView, id);
      if (layoutTimelineUssdCompleted == null) {
        break missingId;
      }
      id = ResourceIds.layoutTimelineUssdStarted;
      LinearLayout layoutTimelineUssdStarted = ViewBindings.findChildViewById(rootView, id);
      if (layoutTimelineUssdStarted == null) {
        break missingId;
      }
      id = ResourceIds.layoutUssdContent;
      LinearLayout layoutUssdContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutUssdContent == null) {
        break missingId;
      }
      // From here on every lookup but the last is a TextView. A view declared as a TextView
      // subclass, such as a Button, also passes the cast, since Button extends TextView.
      id = ResourceIds.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }
      id = ResourceIds.textAmount;
      TextView textAmount = ViewBindings.findChildViewById(rootView, id);
      if (textAmount == null) {
        break missingId;
      }
      id = ResourceIds.textAvatarInitials;
      TextView textAvatarInitials = ViewBindings.findChildViewById(rootView, id);
      if (textAvatarInitials == null) {
        break missingId;
      }
      id = ResourceIds.textCommissionAmount;
      TextView textCommissionAmount = ViewBindings.findChildViewById(rootView, id);
      if (textCommissionAmount == null) {
        break missingId;
      }
      id = ResourceIds.textCommissionProcessed;
      TextView textCommissionProcessed = ViewBindings.findChildViewById(rootView, id);
      if (textCommissionProcessed == null) {
        break missingId;
      }
      id = ResourceIds.textCustomerName;
      TextView textCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (textCustomerName == null) {
        break missingId;
      }
      id = ResourceIds.textDuration;
      TextView textDuration = ViewBindings.findChildViewById(rootView, id);
      if (textDuration == null) {
        break missingId;
      }
      id = ResourceIds.textErrorMessage;
      TextView textErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (textErrorMessage == null) {
        break missingId;
      }
      id = ResourceIds.textErrorType;
      TextView textErrorType = ViewBindings.findChildViewById(rootView, id);
      if (textErrorType == null) {
        break missingId;
      }
      id = ResourceIds.textHeaderOfferCategory;
      TextView textHeaderOfferCategory = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderOfferCategory == null) {
        break missingId;
      }
      id = ResourceIds.textOfferId;
      TextView textOfferId = ViewBindings.findChildViewById(rootView, id);
      if (textOfferId == null) {
        break missingId;
      }
      id = ResourceIds.textOfferName;
      TextView textOfferName = ViewBindings.findChildViewById(rootView, id);
      if (textOfferName == null) {
        break missingId;
      }
      id = ResourceIds.textPhoneNumber;
      TextView textPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (textPhoneNumber == null) {
        break missingId;
      }
      id = ResourceIds.textRawMessage;
      TextView textRawMessage = ViewBindings.findChildViewById(rootView, id);
      if (textRawMessage == null) {
        break missingId;
      }
      id = ResourceIds.textReceiptCode;
      TextView textReceiptCode = ViewBindings.findChildViewById(rootView, id);
      if (textReceiptCode == null) {
        break missingId;
      }
      id = ResourceIds.textReceivedAt;
      TextView textReceivedAt = ViewBindings.findChildViewById(rootView, id);
      if (textReceivedAt == null) {
        break missingId;
      }
      id = ResourceIds.textRetryCount;
      TextView textRetryCount = ViewBindings.findChildViewById(rootView, id);
      if (textRetryCount == null) {
        break missingId;
      }
      id = ResourceIds.textRetryCountDetail;
      TextView textRetryCountDetail = ViewBindings.findChildViewById(rootView, id);
      if (textRetryCountDetail == null) {
        break missingId;
      }
      id = ResourceIds.textRetryCountdown;
      TextView textRetryCountdown = ViewBindings.findChildViewById(rootView, id);
      if (textRetryCountdown == null) {
        break missingId;
      }
      id = ResourceIds.textSimSlot;
      TextView textSimSlot = ViewBindings.findChildViewById(rootView, id);
      if (textSimSlot == null) {
        break missingId;
      }
      id = ResourceIds.textToppedUpBadge;
      TextView textToppedUpBadge = ViewBindings.findChildViewById(rootView, id);
      if (textToppedUpBadge == null) {
        break missingId;
      }
      id = ResourceIds.textTransactionId;
      TextView textTransactionId = ViewBindings.findChildViewById(rootView, id);
      if (textTransactionId == null) {
        break missingId;
      }
      id = ResourceIds.textTransactionStatus;
      TextView textTransactionStatus = ViewBindings.findChildViewById(rootView, id);
      if (textTransactionStatus == null) {
        break missingId;
      }
      id = ResourceIds.textUssdCompletedAt;
      TextView textUssdCompletedAt = ViewBindings.findChildViewById(rootView, id);
      if (textUssdCompletedAt == null) {
        break missingId;
      }
      id = ResourceIds.textUssdDialedAt;
      TextView textUssdDialedAt = ViewBindings.findChildViewById(rootView, id);
      if (textUssdDialedAt == null) {
        break missingId;
      }
      id = ResourceIds.textUssdResponse;
      TextView textUssdResponse = ViewBindings.findChildViewById(rootView, id);
      if (textUssdResponse == null) {
        break missingId;
      }
      // Last lookup: reaching the return below means all required views were found.
      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The root is cast here rather than checked, so a root of another class throws
      // ClassCastException instead of the NullPointerException used for missing children.
      // Arguments must stay in constructor parameter order, because several share a type and a
      // swap would compile and silently bind the wrong view.
      return new ActivityTransactionDetailEnhancedBinding((CoordinatorLayout) rootView,
          buttonBlockCustomer, buttonCancelOrShare, buttonCopyMessage, buttonCopyPhone,
          buttonCopyReceipt, buttonCopyUssd, buttonDelete, buttonMarkSuccess, buttonRetryAction,
          cardCommission, cardError, cardRawMessage, cardStatus, cardUssdResponse, headerMpesa,
          headerTechnical, headerTimeline, headerUssd, iconMpesaChevron, iconTechnicalChevron,
          iconTimelineChevron, iconUssdChevron, layoutMpesaContent, layoutRetryInfo,
          layoutTechnicalContent, layoutTimelineContent, layoutTimelineUssdCompleted,
          layoutTimelineUssdStarted, layoutUssdContent, statusBadge, textAmount, textAvatarInitials,
          textCommissionAmount, textCommissionProcessed, textCustomerName, textDuration,
          textErrorMessage, textErrorType, textHeaderOfferCategory, textOfferId, textOfferName,
          textPhoneNumber, textRawMessage, textReceiptCode, textReceivedAt, textRetryCount,
          textRetryCountDetail, textRetryCountdown, textSimSlot, textToppedUpBadge,
          textTransactionId, textTransactionStatus, textUssdCompletedAt, textUssdDialedAt,
          textUssdResponse, toolbar);
    }
    // Resources.getResourceName gives the full name in package:type/entry form. It throws
    // Resources.NotFoundException if the id is not a valid resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
