/*
 * Binds a larger layout as non-null public fields: five nested linear layouts, two images, a
 * frame, a recycler view, sixteen labels, four dividers, a battery layout and three more text
 * views. The inflate overloads build the tree and pass its root to bind, which can also be called
 * directly on a tree inflated elsewhere. bind resolves thirty-three children by id in a fixed
 * order and stops at the first one absent. Only when all are found does it hand them, together
 * with the root, to the private constructor. Besides rootView, containerLayout also refers to the
 * root itself, so both fields hold the same object.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class BottomSheetWorkerDetailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final TextView eighthLabel;

  @NonNull
  public final TextView eleventhLabel;

  @NonNull
  public final TextView fifteenthLabel;

  @NonNull
  public final LinearLayout fifthLayout;

  @NonNull
  public final TextView fifthLabel;

  @NonNull
  public final View firstDivider;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final View fourthDivider;

  @NonNull
  public final LinearLayout fourthLayout;

  @NonNull
  public final TextView fourthLabel;

  @NonNull
  public final TextView fourteenthLabel;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final TextView ninthLabel;

  @NonNull
  public final RecyclerView recyclerRecentJobs;

  @NonNull
  public final TextView seventhLabel;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final View secondDivider;

  @NonNull
  public final TextView sixteenthLabel;

  @NonNull
  public final TextView sixthLabel;

  @NonNull
  public final TextView tenthLabel;

  @NonNull
  public final TextView thirteenthLabel;

  @NonNull
  public final View thirdDivider;

  @NonNull
  public final TextView thirdLabel;

  @NonNull
  public final LinearLayout thirdLayout;

  @NonNull
  public final TextView twelfthLabel;

  @NonNull
  public final LinearLayout layoutBattery;

  @NonNull
  public final TextView textBalanceChecking;

  @NonNull
  public final TextView textNoJobs;

  @NonNull
  public final TextView textSubscriptionInfo;

  /**
   * Parameters come in a different order from the field declarations, and bind passes them by
   * position. Many share the type TextView or LinearLayout, so swapping two of the same type still
   * compiles but silently wires a view to the wrong field.
   */
  private BottomSheetWorkerDetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout firstLayout, @NonNull ImageView firstImage,
      @NonNull LinearLayout secondLayout, @NonNull LinearLayout thirdLayout,
      @NonNull LinearLayout fourthLayout, @NonNull LinearLayout fifthLayout,
      @NonNull ImageView secondImage, @NonNull FrameLayout frameLayout,
      @NonNull RecyclerView recyclerRecentJobs, @NonNull LinearLayout containerLayout,
      @NonNull TextView firstLabel, @NonNull TextView secondLabel, @NonNull TextView thirdLabel,
      @NonNull TextView fourthLabel, @NonNull TextView fifthLabel, @NonNull TextView sixthLabel,
      @NonNull TextView seventhLabel, @NonNull TextView eighthLabel, @NonNull TextView ninthLabel,
      @NonNull TextView tenthLabel, @NonNull TextView eleventhLabel,
      @NonNull TextView twelfthLabel, @NonNull TextView thirteenthLabel,
      @NonNull TextView fourteenthLabel, @NonNull TextView fifteenthLabel,
      @NonNull TextView sixteenthLabel, @NonNull View firstDivider, @NonNull View secondDivider,
      @NonNull View thirdDivider, @NonNull View fourthDivider, @NonNull LinearLayout layoutBattery,
      @NonNull TextView textBalanceChecking, @NonNull TextView textNoJobs,
      @NonNull TextView textSubscriptionInfo) {
    this.rootView = rootView;
    this.firstLayout = firstLayout;
    this.firstImage = firstImage;
    this.secondLayout = secondLayout;
    this.thirdLayout = thirdLayout;
    this.fourthLayout = fourthLayout;
    this.fifthLayout = fifthLayout;
    this.secondImage = secondImage;
    this.frameLayout = frameLayout;
    this.recyclerRecentJobs = recyclerRecentJobs;
    this.containerLayout = containerLayout;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.thirdLabel = thirdLabel;
    this.fourthLabel = fourthLabel;
    this.fifthLabel = fifthLabel;
    this.sixthLabel = sixthLabel;
    this.seventhLabel = seventhLabel;
    this.eighthLabel = eighthLabel;
    this.ninthLabel = ninthLabel;
    this.tenthLabel = tenthLabel;
    this.eleventhLabel = eleventhLabel;
    this.twelfthLabel = twelfthLabel;
    this.thirteenthLabel = thirteenthLabel;
    this.fourteenthLabel = fourteenthLabel;
    this.fifteenthLabel = fifteenthLabel;
    this.sixteenthLabel = sixteenthLabel;
    this.firstDivider = firstDivider;
    this.secondDivider = secondDivider;
    this.thirdDivider = thirdDivider;
    this.fourthDivider = fourthDivider;
    this.layoutBattery = layoutBattery;
    this.textBalanceChecking = textBalanceChecking;
    this.textNoJobs = textNoJobs;
    this.textSubscriptionInfo = textSubscriptionInfo;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetWorkerDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetWorkerDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so a given parent only supplies layout parameters. The tree
    // is added to the parent only when attachToParent is true, and then parent must be non-null or
    // addView fails.
    View root = inflater.inflate(LayoutIds.bottomSheetWorkerDetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetWorkerDetailBinding bind(@NonNull View view) {
    int id;
    // id is set before each search, so when a lookup returns null, the break out of this labeled
    // block leaves id holding exactly the id that was missing. Lookups run in this order, so with
    // both firstImage and a label absent, firstImage is reported.
    missingId: {
      id = ResourceIds.workerDetailFirstLayout;
      LinearLayout firstLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFirstImage;
      ImageView firstImage = (ImageView) ViewBindings.findChildViewById(view, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailSecondLayout;
      LinearLayout secondLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailThirdLayout;
      LinearLayout thirdLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFourthLayout;
      LinearLayout fourthLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
      if (fourthLayout == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFifthLayout;
      LinearLayout fifthLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
      if (fifthLayout == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailSecondImage;
      ImageView secondImage = (ImageView) ViewBindings.findChildViewById(view, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFrame;
      FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailRecycler;
      // The cast to RecyclerView happens at this assignment, so a view of another type under this
      // id throws ClassCastException rather than the missing-id exception.
      RecyclerView recyclerRecentJobs = (RecyclerView) ViewBindings.findChildViewById(view, id);
      if (recyclerRecentJobs == null) {
        break missingId;
      }

      // Taken from the root rather than searched. The cast sits between the lookups, so a root
      // that is not a LinearLayout throws ClassCastException here, before any label is checked,
      // instead of reporting a missing id.
      LinearLayout containerLayout = (LinearLayout) view;

      id = ResourceIds.workerDetailFirstLabel;
      // The sixteen labels are searched one after another with the same pattern. Each lookup that
      // succeeds moves on to the next, and the first null ends the whole bind.
      TextView firstLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailSecondLabel;
      TextView secondLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailThirdLabel;
      TextView thirdLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (thirdLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFourthLabel;
      TextView fourthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (fourthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFifthLabel;
      TextView fifthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (fifthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailSixthLabel;
      TextView sixthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (sixthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailSeventhLabel;
      TextView seventhLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (seventhLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailEighthLabel;
      TextView eighthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (eighthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailNinthLabel;
      TextView ninthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (ninthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailTenthLabel;
      TextView tenthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (tenthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailEleventhLabel;
      TextView eleventhLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (eleventhLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailTwelfthLabel;
      TextView twelfthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (twelfthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailThirteenthLabel;
      TextView thirteenthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (thirteenthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFourteenthLabel;
      TextView fourteenthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (fourteenthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFifteenthLabel;
      TextView fifteenthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (fifteenthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailSixteenthLabel;
      TextView sixteenthLabel = (TextView) ViewBindings.findChildViewById(view, id);
      if (sixteenthLabel == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFirstDivider;
      // No cast is applied because the divider fields are plain View, so the only failure possible
      // here is a missing id.
      View firstDivider = ViewBindings.findChildViewById(view, id);
      if (firstDivider == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailSecondDivider;
      View secondDivider = ViewBindings.findChildViewById(view, id);
      if (secondDivider == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailThirdDivider;
      View thirdDivider = ViewBindings.findChildViewById(view, id);
      if (thirdDivider == null) {
        break missingId;
      }

      id = ResourceIds.workerDetailFourthDivider;
      View fourthDivider = ViewBindings.findChildViewById(view, id);
      if (fourthDivider == null) {
        break missingId;
      }

      id = ResourceIds.layoutBattery;
      // There is no explicit cast: findChildViewById is generic, so the target type is inferred
      // from the variable. A view of the wrong type under this id still fails with
      // ClassCastException at this assignment.
      LinearLayout layoutBattery = ViewBindings.findChildViewById(view, id);
      if (layoutBattery == null) {
        break missingId;
      }

      id = ResourceIds.textBalanceChecking;
      TextView textBalanceChecking = ViewBindings.findChildViewById(view, id);
      if (textBalanceChecking == null) {
        break missingId;
      }

      id = ResourceIds.textNoJobs;
      TextView textNoJobs = ViewBindings.findChildViewById(view, id);
      if (textNoJobs == null) {
        break missingId;
      }

      id = ResourceIds.textSubscriptionInfo;
      TextView textSubscriptionInfo = ViewBindings.findChildViewById(view, id);
      if (textSubscriptionInfo == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter list, not the lookup order. The root is
      // passed twice, once as rootView and once as containerLayout, and is cast again here.
      return new BottomSheetWorkerDetailBinding((LinearLayout) view, firstLayout, firstImage,
          secondLayout, thirdLayout, fourthLayout, fifthLayout, secondImage, frameLayout,
          recyclerRecentJobs, containerLayout, firstLabel, secondLabel, thirdLabel, fourthLabel,
          fifthLabel, sixthLabel, seventhLabel, eighthLabel, ninthLabel, tenthLabel,
          eleventhLabel, twelfthLabel, thirteenthLabel, fourteenthLabel, fifteenthLabel,
          sixteenthLabel, firstDivider, secondDivider, thirdDivider, fourthDivider, layoutBattery,
          textBalanceChecking, textNoJobs, textSubscriptionInfo);
    }
    // Reached only through a break. getResourceName maps the last id tried to its full
    // package:type/entry name for the message.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
