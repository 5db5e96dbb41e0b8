/*
 * Binds the fragment_mode layout to typed fields: five buttons, a card, a frame container, three
 * switches, three text views, two toggle groups and one more text view. Either inflate method
 * inflates the layout and passes the root to bind, which resolves each child by id and only then
 * calls the private constructor. bind can also take a root that was inflated elsewhere. A lookup
 * that comes back null ends bind with an exception naming that id, so a returned binding never
 * holds a null field.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class FragmentModeBinding {
    /**
     * Set from the root that bind cast to NestedScrollView and exposed through getRoot further
     * down.
     */
    private final NestedScrollView rootView;

    /**
     * Field names differ from the ids they come from: the five buttons are bound in order from
     * buttonCloud, buttonStandalone, buttonServer, buttonWorker and buttonOffline.
     */
    public final MaterialButton firstButton;

    public final MaterialButton secondButton;

    public final MaterialButton thirdButton;

    public final MaterialButton fourthButton;

    public final MaterialButton fifthButton;

    public final MaterialCardView cardView;

    /**
     * Found through the id modeFragmentContainer, not through an id matching this field's name.
     */
    public final FrameLayout frameLayout;

    public final SwitchMaterial firstSwitch;

    public final SwitchMaterial secondSwitch;

    public final SwitchMaterial thirdSwitch;

    /**
     * These three text views are bound from the ids modeFirstTextView, modeSecondTextView and
     * modeThirdTextView.
     */
    public final TextView firstTextView;

    public final TextView secondTextView;

    public final TextView thirdTextView;

    public final MaterialButtonToggleGroup firstToggleGroup;

    public final MaterialButtonToggleGroup secondToggleGroup;

    public final TextView textShopOpenStatus;

    /**
     * Reachable only from bind, which passes views it has already checked for null.
     */
    private FragmentModeBinding(NestedScrollView rootView, MaterialButton firstButton,
            MaterialButton secondButton, MaterialButton thirdButton, MaterialButton fourthButton,
            MaterialButton fifthButton, MaterialCardView cardView, FrameLayout frameLayout,
            SwitchMaterial firstSwitch, SwitchMaterial secondSwitch, SwitchMaterial thirdSwitch,
            TextView firstTextView, TextView secondTextView, TextView thirdTextView,
            MaterialButtonToggleGroup firstToggleGroup,
            MaterialButtonToggleGroup secondToggleGroup, TextView textShopOpenStatus) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.cardView = cardView;
        this.frameLayout = frameLayout;
        this.firstSwitch = firstSwitch;
        this.secondSwitch = secondSwitch;
        this.thirdSwitch = thirdSwitch;
        this.firstTextView = firstTextView;
        this.secondTextView = secondTextView;
        this.thirdTextView = thirdTextView;
        this.firstToggleGroup = firstToggleGroup;
        this.secondToggleGroup = secondToggleGroup;
        this.textShopOpenStatus = textShopOpenStatus;
    }



    /**
     * Requires the fragment_mode root, or another NestedScrollView that holds all sixteen ids;
     * views are checked in field order, so the earliest missing one is reported.
     */
    public static FragmentModeBinding bind(View rootView) {
        // A missing view breaks out with its id for the error message.
        int id;
        // Breaking out of this label skips the return and leaves id set to the view that was not
        // found.
        missingId: {
            id = ResourceIds.buttonCloud;
            MaterialButton firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = ResourceIds.buttonStandalone;
            MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = ResourceIds.buttonServer;
            MaterialButton thirdButton = ViewBindings.findChildViewById(rootView, id);
            if (thirdButton == null) {
                break missingId;
            }

            id = ResourceIds.buttonWorker;
            MaterialButton fourthButton = ViewBindings.findChildViewById(rootView, id);
            if (fourthButton == null) {
                break missingId;
            }

            id = ResourceIds.buttonOffline;
            MaterialButton fifthButton = ViewBindings.findChildViewById(rootView, id);
            if (fifthButton == null) {
                break missingId;
            }

            id = ResourceIds.cardView;
            MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = ResourceIds.modeFragmentContainer;
            FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
            if (frameLayout == null) {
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

            id = ResourceIds.modeFirstTextView;
            TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
            if (firstTextView == null) {
                break missingId;
            }

            id = ResourceIds.modeSecondTextView;
            TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
            if (secondTextView == null) {
                break missingId;
            }

            id = ResourceIds.modeThirdTextView;
            TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
            if (thirdTextView == null) {
                break missingId;
            }

            id = ResourceIds.firstToggleGroup;
            MaterialButtonToggleGroup firstToggleGroup = ViewBindings.findChildViewById(rootView, id);
            if (firstToggleGroup == null) {
                break missingId;
            }

            id = ResourceIds.secondToggleGroup;
            MaterialButtonToggleGroup secondToggleGroup = ViewBindings.findChildViewById(rootView, id);
            if (secondToggleGroup == null) {
                break missingId;
            }

            id = ResourceIds.textShopOpenStatus;
            TextView textShopOpenStatus = ViewBindings.findChildViewById(rootView, id);
            if (textShopOpenStatus == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if bind was given a root of another type,
            // and this happens only after all sixteen lookups have succeeded.
            return new FragmentModeBinding((NestedScrollView) rootView, firstButton, secondButton,
                    thirdButton, fourthButton, fifthButton, cardView, frameLayout, firstSwitch,
                    secondSwitch, thirdSwitch, firstTextView, secondTextView, thirdTextView,
                    firstToggleGroup, secondToggleGroup, textShopOpenStatus);
        }
        // Example: if buttonCloud and buttonStandalone resolve but buttonServer does not, the
        // message ends with buttonServer's full resource name as returned by getResourceName.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Convenience form with no parent, so no layout params are derived and nothing is attached.
     */
    public static FragmentModeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Returns the root NestedScrollView stored at construction.
     */
    public NestedScrollView getRoot() {
        return rootView;
    }

    public static FragmentModeBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater gets false so it returns the layout root itself; parent, when given, only
        // shapes that root's layout params here.
        View root = inflater.inflate(LayoutIds.fragment_mode, parent, false);
        // Attaches by hand only when asked; a null parent with attachToParent true fails at
        // addView with NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // If bind throws here, the root has already been added to parent whenever attachToParent
        // was true.
        return bind(root);
    }
}
