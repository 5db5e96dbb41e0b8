/*
 * Binds the online shop form layout, with a ScrollView root, to typed fields covering images, a
 * button, a card, a chip, six text inputs with six TextInputLayout containers, a switch and a
 * title. inflate creates the layout and delegates to bind. bind resolves all twenty-one children
 * in a fixed order, throws on the first one absent, and only then builds the binding. Each input
 * and each layout is found separately by its own ID; this code does not link an input to its
 * container.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityOnlineShopBinding {
  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final MaterialButton submitButton;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final Chip chip;

  /**
   * The text inputs are found by their own IDs, independent of the TextInputLayout fields declared
   * below.
   */
  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText priceInput;

  @NonNull
  public final TextInputEditText descriptionInput;

  @NonNull
  public final TextInputEditText quantityInput;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final TextInputEditText addressInput;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  /**
   * The container fields are resolved after all the inputs and images, so a missing container is
   * reported only when every earlier view is present.
   */
  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputLayout priceLayout;

  @NonNull
  public final TextInputLayout descriptionLayout;

  @NonNull
  public final TextInputLayout quantityLayout;

  @NonNull
  public final TextInputLayout phoneLayout;

  @NonNull
  public final TextInputLayout addressLayout;

  @NonNull
  public final SwitchMaterial shopSwitch;

  @NonNull
  public final TextView titleText;

  /**
   * The root is kept private and returned by getRoot; bind guarantees that it is a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Arguments come only from bind, in the same order as its lookups, and every argument has
   * already passed a null check.
   */
  private ActivityOnlineShopBinding(@NonNull final ScrollView rootView,
      @NonNull final ImageView logoImage, @NonNull final MaterialButton submitButton,
      @NonNull final ImageView coverImage, @NonNull final MaterialCardView cardView,
      @NonNull final Chip chip, @NonNull final TextInputEditText nameInput,
      @NonNull final TextInputEditText priceInput, @NonNull final TextInputEditText descriptionInput,
      @NonNull final TextInputEditText quantityInput,
      @NonNull final TextInputEditText phoneInput,
      @NonNull final TextInputEditText addressInput, @NonNull final ImageView firstImage,
      @NonNull final ImageView secondImage, @NonNull final TextInputLayout nameLayout,
      @NonNull final TextInputLayout priceLayout, @NonNull final TextInputLayout descriptionLayout,
      @NonNull final TextInputLayout quantityLayout,
      @NonNull final TextInputLayout phoneLayout, @NonNull final TextInputLayout addressLayout,
      @NonNull final SwitchMaterial shopSwitch, @NonNull final TextView titleText) {
    this.rootView = rootView;
    this.logoImage = logoImage;
    this.submitButton = submitButton;
    this.coverImage = coverImage;
    this.cardView = cardView;
    this.chip = chip;
    this.nameInput = nameInput;
    this.priceInput = priceInput;
    this.descriptionInput = descriptionInput;
    this.quantityInput = quantityInput;
    this.phoneInput = phoneInput;
    this.addressInput = addressInput;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.nameLayout = nameLayout;
    this.priceLayout = priceLayout;
    this.descriptionLayout = descriptionLayout;
    this.quantityLayout = quantityLayout;
    this.phoneLayout = phoneLayout;
    this.addressLayout = addressLayout;
    this.shopSwitch = shopSwitch;
    this.titleText = titleText;
  }

  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind received, not a copy.
    return rootView;
  }

  @NonNull
  public static ActivityOnlineShopBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the result is detached and its layout params are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnlineShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs how layout params are built; attaching is done separately so that
    // bind always gets the inflated root.
    View root = inflater.inflate(LayoutIds.activityOnlineShop, parent, false);
    if (attachToParent) {
      // Attaching requires a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnlineShopBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so that the ID of the failing lookup survives the break.
    int id;
    // Each null result breaks to the error path after the block, and the constructor is reached
    // only if all twenty-one lookups succeed.
    missingId: {
      id = ResourceIds.logoImage;
      // The result is cast to ImageView by generic inference, so a view with this ID of another
      // class throws ClassCastException here.
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = ResourceIds.submitButton;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = ResourceIds.coverImage;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = ResourceIds.cardView;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = ResourceIds.chip;
      Chip chip = ViewBindings.findChildViewById(rootView, id);
      if (chip == null) {
        break missingId;
      }

      // The checks are ordered, so with both nameInput and phoneInput missing, the exception names
      // nameInput, since it is checked first.
      id = ResourceIds.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = ResourceIds.priceInput;
      TextInputEditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      id = ResourceIds.descriptionInput;
      TextInputEditText descriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = ResourceIds.quantityInput;
      TextInputEditText quantityInput = ViewBindings.findChildViewById(rootView, id);
      if (quantityInput == null) {
        break missingId;
      }

      id = ResourceIds.phoneInput;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = ResourceIds.addressInput;
      TextInputEditText addressInput = ViewBindings.findChildViewById(rootView, id);
      if (addressInput == null) {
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

      id = ResourceIds.nameLayout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = ResourceIds.priceLayout;
      TextInputLayout priceLayout = ViewBindings.findChildViewById(rootView, id);
      if (priceLayout == null) {
        break missingId;
      }

      id = ResourceIds.descriptionLayout;
      TextInputLayout descriptionLayout = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLayout == null) {
        break missingId;
      }

      id = ResourceIds.quantityLayout;
      TextInputLayout quantityLayout = ViewBindings.findChildViewById(rootView, id);
      if (quantityLayout == null) {
        break missingId;
      }

      id = ResourceIds.phoneLayout;
      TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = ResourceIds.addressLayout;
      TextInputLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = ResourceIds.shopSwitch;
      SwitchMaterial shopSwitch = ViewBindings.findChildViewById(rootView, id);
      if (shopSwitch == null) {
        break missingId;
      }

      // titleText is filled from the shopTitleText ID, so the layout must declare that name and
      // not a generic title ID.
      id = ResourceIds.shopTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException after all the
      // children have been found.
      return new ActivityOnlineShopBinding((ScrollView) rootView, logoImage, submitButton,
          coverImage, cardView, chip, nameInput, priceInput, descriptionInput, quantityInput,
          phoneInput, addressInput, firstImage, secondImage, nameLayout, priceLayout,
          descriptionLayout, quantityLayout, phoneLayout, addressLayout, shopSwitch, titleText);
    }
    // The numeric ID is turned into its package:type/entry name for the message; if these
    // resources do not know the ID, this call throws Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    // Only one missing view is reported per call, so fixing the layout may reveal the next missing
    // ID on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
