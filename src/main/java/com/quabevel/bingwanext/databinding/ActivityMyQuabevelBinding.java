/*
 * Binds the root of the layout LayoutIds.activityMyQuabevel and forty named descendant views to
 * public final fields, so screen code works with typed references instead of repeated lookups.
 * Both inflate overloads inflate that layout and pass the root to bind, and callers holding an
 * already inflated view call bind directly. bind checks the views one by one in declaration order
 * and returns a binding only when all forty are found. Otherwise it throws a NullPointerException
 * naming the first missing id, so a partly filled binding is never returned.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityMyQuabevelBinding {
    /**
     * Root passed to bind, cast to CoordinatorLayout there and returned by getRootView.
     */
    private final CoordinatorLayout rootView;

    /**
     * Declared as plain View, like dividerBottom, headerDivider, footerDivider and overlayView, so
     * bind stores whatever view carries the id without a cast and any view class passes.
     */
    public final View dividerTop;

    public final View dividerBottom;

    /**
     * Fields with a concrete widget type are cast to it in bind; a view of another class under the
     * same id surfaces as ClassCastException, not as the missing-view error.
     */
    public final TextView titleText;

    public final FrameLayout headerContainer;

    public final View headerDivider;

    public final View footerDivider;

    /**
     * A Material FloatingActionButton; like every field here it is required, so the layout must
     * contain a view with this id.
     */
    public final FloatingActionButton fabAdd;

    public final ImageView avatarImage;

    public final ImageView editImage;

    public final ImageView shareImage;

    public final View overlayView;

    /**
     * First of eighteen LinearLayout sections, sectionOne through sectionEighteen, each looked up
     * under the id of the same name and each required.
     */
    public final LinearLayout sectionOne;

    public final LinearLayout sectionTwo;

    public final LinearLayout sectionThree;

    public final LinearLayout sectionFour;

    public final LinearLayout sectionFive;

    public final LinearLayout sectionSix;

    public final LinearLayout sectionSeven;

    public final LinearLayout sectionEight;

    public final LinearLayout sectionNine;

    public final LinearLayout sectionTen;

    public final LinearLayout sectionEleven;

    public final LinearLayout sectionTwelve;

    public final LinearLayout sectionThirteen;

    public final LinearLayout sectionFourteen;

    public final LinearLayout sectionFifteen;

    public final LinearLayout sectionSixteen;

    public final LinearLayout sectionSeventeen;

    public final LinearLayout sectionEighteen;

    /**
     * Two SwitchMaterial toggles, switchAutoRenew and switchNotify; the binding holds only the
     * views, so reading or setting their checked state goes through these references.
     */
    public final SwitchMaterial switchAutoRenew;

    public final SwitchMaterial switchNotify;

    /**
     * Three label TextViews followed by six value TextViews; the binding does not pair them, so
     * any link between a label and a value is left to calling code.
     */
    public final TextView labelOne;

    public final TextView labelTwo;

    public final TextView labelThree;

    public final TextView valueOne;

    public final TextView valueTwo;

    public final TextView valueThree;

    public final TextView valueFour;

    public final TextView valueFive;

    public final TextView valueSix;

    /**
     * Private, so instances come only from bind, which passes views it has already checked;
     * argument order must match the parameters exactly, since many neighbouring parameters share a
     * type and a swap would still compile.
     */
    private ActivityMyQuabevelBinding(CoordinatorLayout rootView, View dividerTop,
            View dividerBottom, TextView titleText, FrameLayout headerContainer, View headerDivider,
            View footerDivider, FloatingActionButton fabAdd, ImageView avatarImage,
            ImageView editImage, ImageView shareImage, View overlayView, LinearLayout sectionOne,
            LinearLayout sectionTwo, LinearLayout sectionThree, LinearLayout sectionFour,
            LinearLayout sectionFive, LinearLayout sectionSix, LinearLayout sectionSeven,
            LinearLayout sectionEight, LinearLayout sectionNine, LinearLayout sectionTen,
            LinearLayout sectionEleven, LinearLayout sectionTwelve, LinearLayout sectionThirteen,
            LinearLayout sectionFourteen, LinearLayout sectionFifteen, LinearLayout sectionSixteen,
            LinearLayout sectionSeventeen, LinearLayout sectionEighteen,
            SwitchMaterial switchAutoRenew, SwitchMaterial switchNotify, TextView labelOne,
            TextView labelTwo, TextView labelThree, TextView valueOne, TextView valueTwo,
            TextView valueThree, TextView valueFour, TextView valueFive, TextView valueSix) {
        // Plain assignments with no checks; all validation happens in bind before this runs.
        this.rootView = rootView;
        this.dividerTop = dividerTop;
        this.dividerBottom = dividerBottom;
        this.titleText = titleText;
        this.headerContainer = headerContainer;
        this.headerDivider = headerDivider;
        this.footerDivider = footerDivider;
        this.fabAdd = fabAdd;
        this.avatarImage = avatarImage;
        this.editImage = editImage;
        this.shareImage = shareImage;
        this.overlayView = overlayView;
        this.sectionOne = sectionOne;
        this.sectionTwo = sectionTwo;
        this.sectionThree = sectionThree;
        this.sectionFour = sectionFour;
        this.sectionFive = sectionFive;
        this.sectionSix = sectionSix;
        this.sectionSeven = sectionSeven;
        this.sectionEight = sectionEight;
        this.sectionNine = sectionNine;
        this.sectionTen = sectionTen;
        this.sectionEleven = sectionEleven;
        this.sectionTwelve = sectionTwelve;
        this.sectionThirteen = sectionThirteen;
        this.sectionFourteen = sectionFourteen;
        this.sectionFifteen = sectionFifteen;
        this.sectionSixteen = sectionSixteen;
        this.sectionSeventeen = sectionSeventeen;
        this.sectionEighteen = sectionEighteen;
        this.switchAutoRenew = switchAutoRenew;
        this.switchNotify = switchNotify;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.valueOne = valueOne;
        this.valueTwo = valueTwo;
        this.valueThree = valueThree;
        this.valueFour = valueFour;
        this.valueFive = valueFive;
        this.valueSix = valueSix;
    }

    public static ActivityMyQuabevelBinding bind(View view) {
        // Reassigned before every lookup, so when the block is left early it still holds the id
        // whose lookup returned null.
        int id;
        // Leaving this block early means the view with the current id is missing
        missingView: {
            // Lookups run in declaration order and stop at the first miss: if both sectionOne and
            // valueSix are absent, the exception names sectionOne and valueSix is never looked up.
            id = ResourceIds.dividerTop;
            // No cast here because the field is a plain View.
            View dividerTop = ViewBindings.findChildViewById(view, id);
            if (dividerTop == null) {
                break missingView;
            }
            id = ResourceIds.dividerBottom;
            View dividerBottom = ViewBindings.findChildViewById(view, id);
            if (dividerBottom == null) {
                break missingView;
            }
            // First lookup with a cast; from here most results are narrowed to their widget type,
            // apart from the remaining plain View fields.
            id = ResourceIds.titleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(view, id);
            if (titleText == null) {
                break missingView;
            }
            id = ResourceIds.headerContainer;
            FrameLayout headerContainer = (FrameLayout) ViewBindings.findChildViewById(view, id);
            if (headerContainer == null) {
                break missingView;
            }
            id = ResourceIds.headerDivider;
            View headerDivider = ViewBindings.findChildViewById(view, id);
            if (headerDivider == null) {
                break missingView;
            }
            id = ResourceIds.footerDivider;
            View footerDivider = ViewBindings.findChildViewById(view, id);
            if (footerDivider == null) {
                break missingView;
            }
            id = ResourceIds.fabAdd;
            FloatingActionButton fabAdd = (FloatingActionButton) ViewBindings.findChildViewById(view, id);
            if (fabAdd == null) {
                break missingView;
            }
            id = ResourceIds.avatarImage;
            ImageView avatarImage = (ImageView) ViewBindings.findChildViewById(view, id);
            if (avatarImage == null) {
                break missingView;
            }
            id = ResourceIds.editImage;
            ImageView editImage = (ImageView) ViewBindings.findChildViewById(view, id);
            if (editImage == null) {
                break missingView;
            }
            id = ResourceIds.shareImage;
            ImageView shareImage = (ImageView) ViewBindings.findChildViewById(view, id);
            if (shareImage == null) {
                break missingView;
            }
            id = ResourceIds.overlayView;
            View overlayView = ViewBindings.findChildViewById(view, id);
            if (overlayView == null) {
                break missingView;
            }
            // The eighteen section lookups below differ only in id and variable; adding a section
            // needs a field, a constructor parameter, an assignment, a lookup here and a matching
            // argument in the return, all in the same relative order.
            id = ResourceIds.sectionOne;
            LinearLayout sectionOne = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionOne == null) {
                break missingView;
            }
            id = ResourceIds.sectionTwo;
            LinearLayout sectionTwo = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionTwo == null) {
                break missingView;
            }
            id = ResourceIds.sectionThree;
            LinearLayout sectionThree = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionThree == null) {
                break missingView;
            }
            id = ResourceIds.sectionFour;
            LinearLayout sectionFour = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionFour == null) {
                break missingView;
            }
            id = ResourceIds.sectionFive;
            LinearLayout sectionFive = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionFive == null) {
                break missingView;
            }
            id = ResourceIds.sectionSix;
            LinearLayout sectionSix = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionSix == null) {
                break missingView;
            }
            id = ResourceIds.sectionSeven;
            LinearLayout sectionSeven = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionSeven == null) {
                break missingView;
            }
            id = ResourceIds.sectionEight;
            LinearLayout sectionEight = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionEight == null) {
                break missingView;
            }
            id = ResourceIds.sectionNine;
            LinearLayout sectionNine = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionNine == null) {
                break missingView;
            }
            id = ResourceIds.sectionTen;
            LinearLayout sectionTen = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionTen == null) {
                break missingView;
            }
            id = ResourceIds.sectionEleven;
            LinearLayout sectionEleven = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionEleven == null) {
                break missingView;
            }
            id = ResourceIds.sectionTwelve;
            LinearLayout sectionTwelve = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionTwelve == null) {
                break missingView;
            }
            id = ResourceIds.sectionThirteen;
            LinearLayout sectionThirteen = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionThirteen == null) {
                break missingView;
            }
            id = ResourceIds.sectionFourteen;
            LinearLayout sectionFourteen = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionFourteen == null) {
                break missingView;
            }
            id = ResourceIds.sectionFifteen;
            LinearLayout sectionFifteen = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionFifteen == null) {
                break missingView;
            }
            id = ResourceIds.sectionSixteen;
            LinearLayout sectionSixteen = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionSixteen == null) {
                break missingView;
            }
            id = ResourceIds.sectionSeventeen;
            LinearLayout sectionSeventeen = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionSeventeen == null) {
                break missingView;
            }
            id = ResourceIds.sectionEighteen;
            LinearLayout sectionEighteen = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sectionEighteen == null) {
                break missingView;
            }
            // Cast to SwitchMaterial, so a SwitchCompat that is not a SwitchMaterial under this id
            // fails the cast.
            id = ResourceIds.switchAutoRenew;
            SwitchMaterial switchAutoRenew = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (switchAutoRenew == null) {
                break missingView;
            }
            id = ResourceIds.switchNotify;
            SwitchMaterial switchNotify = (SwitchMaterial) ViewBindings.findChildViewById(view, id);
            if (switchNotify == null) {
                break missingView;
            }
            id = ResourceIds.labelOne;
            TextView labelOne = (TextView) ViewBindings.findChildViewById(view, id);
            if (labelOne == null) {
                break missingView;
            }
            id = ResourceIds.labelTwo;
            TextView labelTwo = (TextView) ViewBindings.findChildViewById(view, id);
            if (labelTwo == null) {
                break missingView;
            }
            id = ResourceIds.labelThree;
            TextView labelThree = (TextView) ViewBindings.findChildViewById(view, id);
            if (labelThree == null) {
                break missingView;
            }
            id = ResourceIds.valueOne;
            TextView valueOne = (TextView) ViewBindings.findChildViewById(view, id);
            if (valueOne == null) {
                break missingView;
            }
            id = ResourceIds.valueTwo;
            TextView valueTwo = (TextView) ViewBindings.findChildViewById(view, id);
            if (valueTwo == null) {
                break missingView;
            }
            id = ResourceIds.valueThree;
            TextView valueThree = (TextView) ViewBindings.findChildViewById(view, id);
            if (valueThree == null) {
                break missingView;
            }
            id = ResourceIds.valueFour;
            TextView valueFour = (TextView) ViewBindings.findChildViewById(view, id);
            if (valueFour == null) {
                break missingView;
            }
            id = ResourceIds.valueFive;
            TextView valueFive = (TextView) ViewBindings.findChildViewById(view, id);
            if (valueFive == null) {
                break missingView;
            }
            // Last of the forty checks; getting past it means every required view exists.
            id = ResourceIds.valueSix;
            TextView valueSix = (TextView) ViewBindings.findChildViewById(view, id);
            if (valueSix == null) {
                break missingView;
            }
            // The root cast requires the layout's top element to be a CoordinatorLayout; the
            // arguments follow the constructor's parameters one for one.
            return new ActivityMyQuabevelBinding((CoordinatorLayout) view, dividerTop, dividerBottom, titleText, headerContainer, headerDivider, footerDivider, fabAdd, avatarImage, editImage, shareImage, overlayView, sectionOne, sectionTwo, sectionThree, sectionFour, sectionFive, sectionSix, sectionSeven, sectionEight, sectionNine, sectionTen, sectionEleven, sectionTwelve, sectionThirteen, sectionFourteen, sectionFifteen, sectionSixteen, sectionSeventeen, sectionEighteen, switchAutoRenew, switchNotify, labelOne, labelTwo, labelThree, valueOne, valueTwo, valueThree, valueFour, valueFive, valueSix);
        }
        // Reached only through a break; getResourceName converts the stored numeric id into its
        // package:type/entry name for the message.
        String resourceName = view.getResources().getResourceName(id);
        // Thrown as NullPointerException, so a caller that wants to handle a missing view must
        // catch that type.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ActivityMyQuabevelBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root gets no parent-generated layout params and is never
        // attached.
        return ActivityMyQuabevelBinding.inflate(inflater, null, false);
    }

    /**
     * This binding exposes its root as getRootView, while the log viewer and notification bindings
     * use getRoot; it returns the stored CoordinatorLayout.
     */
    public CoordinatorLayout getRootView() {
        return this.rootView;
    }

    public static ActivityMyQuabevelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching, because true would make inflate return the
        // parent and bind would search it instead of the layout root; a given parent still
        // supplies layout params.
        View root = inflater.inflate(LayoutIds.activityMyQuabevel, parent, false);
        // Attaching needs a non-null parent; addView on a null parent throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so if a view is missing the exception is thrown with the
        // root already attached to parent.
        return ActivityMyQuabevelBinding.bind(root);
    }
}
