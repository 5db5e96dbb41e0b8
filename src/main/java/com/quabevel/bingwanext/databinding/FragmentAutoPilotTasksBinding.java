/*
 * Holds direct references to the views of the fragment_auto_pilot_tasks layout so callers can
 * reach them without repeated lookups. Either inflate overload builds the view tree and hands its
 * root to bind, and bind can also be called on a tree inflated elsewhere. bind looks up 37 child
 * views by id in a fixed order. It stops at the first absent one and throws an exception naming
 * it; otherwise it passes every view, with the root cast to ScrollView, to the private
 * constructor. Every reference is final and set once, so an instance stays tied to the one tree it
 * was bound to.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * Instances come only from bind, since the constructor is private, and every public field is
 * final, so callers read the views directly but cannot swap them.
 */
public final class FragmentAutoPilotTasksBinding {
  /**
   * The root of the bound tree, exposed through getRoot; bind casts the passed view to ScrollView,
   * so a layout with another root type fails with ClassCastException rather than the missing-view
   * message.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The eight section layouts are the first eight lookups in bind, each filled from the id with
   * the same ordinal, this one from ResourceIds.first_section_layout.
   */
  @NonNull
  public final LinearLayout firstSectionLayout;

  @NonNull
  public final LinearLayout secondSectionLayout;

  @NonNull
  public final LinearLayout thirdSectionLayout;

  @NonNull
  public final LinearLayout fourthSectionLayout;

  @NonNull
  public final LinearLayout fifthSectionLayout;

  @NonNull
  public final LinearLayout sixthSectionLayout;

  @NonNull
  public final LinearLayout seventhSectionLayout;

  @NonNull
  public final LinearLayout eighthSectionLayout;

  /**
   * Bound from ResourceIds.actionButton as the ninth lookup, so its absence is only reported once
   * all eight section layouts were found.
   */
  @NonNull
  public final MaterialButton actionButton;

  /**
   * The five cards, then five images, then three inputs are looked up in bind in that group order
   * and in ordinal order within each group.
   */
  @NonNull
  public final MaterialCardView firstCard;

  @NonNull
  public final MaterialCardView secondCard;

  @NonNull
  public final MaterialCardView thirdCard;

  @NonNull
  public final MaterialCardView fourthCard;

  @NonNull
  public final MaterialCardView fifthCard;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final ImageView thirdImage;

  @NonNull
  public final ImageView fourthImage;

  @NonNull
  public final ImageView fifthImage;

  @NonNull
  public final TextInputEditText firstInput;

  @NonNull
  public final TextInputEditText secondInput;

  @NonNull
  public final TextInputEditText thirdInput;

  /**
   * Looked up between the inputs and the switches; if it is absent while every earlier view
   * exists, the exception names this id.
   */
  @NonNull
  public final LinearLayout footerLayout;

  /**
   * The seven switches are lookups 24 to 30 in bind, each from the id with the same ordinal.
   */
  @NonNull
  public final SwitchMaterial firstSwitch;

  @NonNull
  public final SwitchMaterial secondSwitch;

  @NonNull
  public final SwitchMaterial thirdSwitch;

  @NonNull
  public final SwitchMaterial fourthSwitch;

  @NonNull
  public final SwitchMaterial fifthSwitch;

  @NonNull
  public final SwitchMaterial sixthSwitch;

  @NonNull
  public final SwitchMaterial seventhSwitch;

  /**
   * The five labels follow the switches in bind, each from ResourceIds.firstLabel through
   * fifthLabel.
   */
  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  @NonNull
  public final TextView fourthLabel;

  @NonNull
  public final TextView fifthLabel;

  /**
   * bottomLayout and extraLayout are the last two lookups, so a failure naming extraLayout means
   * all 36 other views were found.
   */
  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final LinearLayout extraLayout;

  /**
   * Stores each reference as given; the argument order in bind must match this parameter order,
   * because many neighbouring parameters share a type and a swap would still compile but bind the
   * wrong views.
   */
  private FragmentAutoPilotTasksBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout firstSectionLayout, @NonNull LinearLayout secondSectionLayout,
      @NonNull LinearLayout thirdSectionLayout, @NonNull LinearLayout fourthSectionLayout,
      @NonNull LinearLayout fifthSectionLayout, @NonNull LinearLayout sixthSectionLayout,
      @NonNull LinearLayout seventhSectionLayout, @NonNull LinearLayout eighthSectionLayout,
      @NonNull MaterialButton actionButton, @NonNull MaterialCardView firstCard,
      @NonNull MaterialCardView secondCard, @NonNull MaterialCardView thirdCard,
      @NonNull MaterialCardView fourthCard, @NonNull MaterialCardView fifthCard,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage, @NonNull ImageView thirdImage,
      @NonNull ImageView fourthImage, @NonNull ImageView fifthImage,
      @NonNull TextInputEditText firstInput, @NonNull TextInputEditText secondInput,
      @NonNull TextInputEditText thirdInput, @NonNull LinearLayout footerLayout,
      @NonNull SwitchMaterial firstSwitch, @NonNull SwitchMaterial secondSwitch,
      @NonNull SwitchMaterial thirdSwitch, @NonNull SwitchMaterial fourthSwitch,
      @NonNull SwitchMaterial fifthSwitch, @NonNull SwitchMaterial sixthSwitch,
      @NonNull SwitchMaterial seventhSwitch, @NonNull TextView firstLabel,
      @NonNull TextView secondLabel, @NonNull TextView thirdLabel, @NonNull TextView fourthLabel,
      @NonNull TextView fifthLabel, @NonNull LinearLayout bottomLayout,
      @NonNull LinearLayout extraLayout) {
    this.rootView = rootView;
    this.firstSectionLayout = firstSectionLayout;
    this.secondSectionLayout = secondSectionLayout;
    this.thirdSectionLayout = thirdSectionLayout;
    this.fourthSectionLayout = fourthSectionLayout;
    this.fifthSectionLayout = fifthSectionLayout;
    this.sixthSectionLayout = sixthSectionLayout;
    this.seventhSectionLayout = seventhSectionLayout;
    this.eighthSectionLayout = eighthSectionLayout;
    this.actionButton = actionButton;
    this.firstCard = firstCard;
    this.secondCard = secondCard;
    this.thirdCard = thirdCard;
    this.fourthCard = fourthCard;
    this.fifthCard = fifthCard;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.thirdImage = thirdImage;
    this.fourthImage = fourthImage;
    this.fifthImage = fifthImage;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.thirdInput = thirdInput;
    this.footerLayout = footerLayout;
    this.firstSwitch = firstSwitch;
    this.secondSwitch = secondSwitch;
    this.thirdSwitch = thirdSwitch;
    this.fourthSwitch = fourthSwitch;
    this.fifthSwitch = fifthSwitch;
    this.sixthSwitch = sixthSwitch;
    this.seventhSwitch = seventhSwitch;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.thirdLabel = thirdLabel;
    this.fourthLabel = fourthLabel;
    this.fifthLabel = fifthLabel;
    this.bottomLayout = bottomLayout;
    this.extraLayout = extraLayout;
  }

  /**
   * Returns the view that was passed to bind, typed as ScrollView; it is the top of the tree, not
   * one of the 37 children.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is neither attached nor given layout params from a
   * container.
   */
  @NonNull
  public static FragmentAutoPilotTasksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAutoPilotTasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a non-null parent only supplies the root's layout
    // params and the returned view is the layout's own root; attaching happens below so bind never
    // receives the parent instead.
    View root = inflater.inflate(LayoutIds.fragment_auto_pilot_tasks, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a ScrollView holding all 37 ids; ViewBindings.findChildViewById
   * searches the root's descendants, not the root itself.
   */
  @NonNull
  public static FragmentAutoPilotTasksBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    // A failed lookup breaks out of this labelled block to the error path below and skips the
    // constructor call; the block cannot fall through normally because it ends with return.
    missingId: {
      id = ResourceIds.first_section_layout;
      LinearLayout firstSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstSectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.second_section_layout;
      LinearLayout secondSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondSectionLayout == null) {
        break missingId;
      }

      // Example: if the first two section layouts are found but this one is not, id still holds
      // ResourceIds.third_section_layout when the break runs, so the exception message names that
      // id.
      id = ResourceIds.third_section_layout;
      LinearLayout thirdSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdSectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.fourth_section_layout;
      LinearLayout fourthSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (fourthSectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.fifth_section_layout;
      LinearLayout fifthSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (fifthSectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.sixth_section_layout;
      LinearLayout sixthSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (sixthSectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.seventh_section_layout;
      LinearLayout seventhSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (seventhSectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.eighth_section_layout;
      LinearLayout eighthSectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (eighthSectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.actionButton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = ResourceIds.firstCard;
      MaterialCardView firstCard = ViewBindings.findChildViewById(rootView, id);
      if (firstCard == null) {
        break missingId;
      }

      id = ResourceIds.secondCard;
      MaterialCardView secondCard = ViewBindings.findChildViewById(rootView, id);
      if (secondCard == null) {
        break missingId;
      }

      id = ResourceIds.thirdCard;
      MaterialCardView thirdCard = ViewBindings.findChildViewById(rootView, id);
      if (thirdCard == null) {
        break missingId;
      }

      id = ResourceIds.fourthCard;
      MaterialCardView fourthCard = ViewBindings.findChildViewById(rootView, id);
      if (fourthCard == null) {
        break missingId;
      }

      id = ResourceIds.fifthCard;
      MaterialCardView fifthCard = ViewBindings.findChildViewById(rootView, id);
      if (fifthCard == null) {
        break missingId;
      }

      id = ResourceIds.firstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResourceIds.secondImage;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResourceIds.thirdImage;
      ImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = ResourceIds.fourthImage;
      ImageView fourthImage = ViewBindings.findChildViewById(rootView, id);
      if (fourthImage == null) {
        break missingId;
      }

      id = ResourceIds.fifthImage;
      ImageView fifthImage = ViewBindings.findChildViewById(rootView, id);
      if (fifthImage == null) {
        break missingId;
      }

      id = ResourceIds.firstInput;
      TextInputEditText firstInput = ViewBindings.findChildViewById(rootView, id);
      if (firstInput == null) {
        break missingId;
      }

      id = ResourceIds.secondInput;
      TextInputEditText secondInput = ViewBindings.findChildViewById(rootView, id);
      if (secondInput == null) {
        break missingId;
      }

      id = ResourceIds.thirdInput;
      TextInputEditText thirdInput = ViewBindings.findChildViewById(rootView, id);
      if (thirdInput == null) {
        break missingId;
      }

      id = ResourceIds.footerLayout;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = ResourceIds.firstSwitch;
      SwitchMaterial firstSwitch = ViewBindings.findChildViewById(rootView, id);
      if (firstSwitch == null) {
        break missingId;
      }

      id = ResourceIds.secondSwitch;
      SwitchMaterial secondSwitch = ViewBindings.findChildViewById(rootView, id);
      if (secondSwitch == null) {
        break missingId;
      }

      id = ResourceIds.thirdSwitch;
      SwitchMaterial thirdSwitch = ViewBindings.findChildViewById(rootView, id);
      if (thirdSwitch == null) {
        break missingId;
      }

      id = ResourceIds.fourthSwitch;
      SwitchMaterial fourthSwitch = ViewBindings.findChildViewById(rootView, id);
      if (fourthSwitch == null) {
        break missingId;
      }

      id = ResourceIds.fifthSwitch;
      SwitchMaterial fifthSwitch = ViewBindings.findChildViewById(rootView, id);
      if (fifthSwitch == null) {
        break missingId;
      }

      id = ResourceIds.sixthSwitch;
      SwitchMaterial sixthSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sixthSwitch == null) {
        break missingId;
      }

      id = ResourceIds.seventhSwitch;
      SwitchMaterial seventhSwitch = ViewBindings.findChildViewById(rootView, id);
      if (seventhSwitch == null) {
        break missingId;
      }

      id = ResourceIds.firstLabel;
      TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = ResourceIds.secondLabel;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = ResourceIds.thirdLabel;
      TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thirdLabel == null) {
        break missingId;
      }

      id = ResourceIds.fourthLabel;
      TextView fourthLabel = ViewBindings.findChildViewById(rootView, id);
      if (fourthLabel == null) {
        break missingId;
      }

      id = ResourceIds.fifthLabel;
      TextView fifthLabel = ViewBindings.findChildViewById(rootView, id);
      if (fifthLabel == null) {
        break missingId;
      }

      id = ResourceIds.bottomLayout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = ResourceIds.extraLayout;
      LinearLayout extraLayout = ViewBindings.findChildViewById(rootView, id);
      if (extraLayout == null) {
        break missingId;
      }

      // Reached only when all 37 lookups returned non-null, so every constructor argument is
      // non-null.
      return new FragmentAutoPilotTasksBinding((ScrollView) rootView, firstSectionLayout,
          secondSectionLayout, thirdSectionLayout, fourthSectionLayout, fifthSectionLayout,
          sixthSectionLayout, seventhSectionLayout, eighthSectionLayout, actionButton, firstCard,
          secondCard, thirdCard, fourthCard, fifthCard, firstImage, secondImage, thirdImage,
          fourthImage, fifthImage, firstInput, secondInput, thirdInput, footerLayout, firstSwitch,
          secondSwitch, thirdSwitch, fourthSwitch, fifthSwitch, sixthSwitch, seventhSwitch,
          firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel, bottomLayout, extraLayout);
    }
    // id holds the last value assigned, which is the id whose lookup failed; getResourceName turns
    // it into a readable name of the form package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported, since lookups after a failure never run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
