/*
 * Gives typed access to the name text, detail text and visibility switch of one offer card.
 * inflate builds the card and passes it to bind, which can also take a tree inflated elsewhere.
 * bind returns a binding only when all three views are found, and otherwise throws, naming the
 * missing id.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemOfferVisibilityBinding {
    private final MaterialCardView rootView;

    public final TextView offerNameText;
    public final TextView offerDetailText;
    public final SwitchMaterial visibilitySwitch;

    private ItemOfferVisibilityBinding(
            MaterialCardView rootView,
            TextView offerNameText,
            TextView offerDetailText,
            SwitchMaterial visibilitySwitch
    ) {
        this.rootView = rootView;
        this.offerNameText = offerNameText;
        this.offerDetailText = offerDetailText;
        this.visibilitySwitch = visibilitySwitch;
    }

    public static ItemOfferVisibilityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemOfferVisibilityBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflates unattached, so the card itself is returned. When attachToParent is true,
        // the parent must be non-null for addView.
        View root = inflater.inflate(LayoutIds.itemOfferVisibility, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemOfferVisibilityBinding bind(View rootView) {
        // Lookups run in field order and stop at the first null. id keeps the last id tried, so a
        // missing switch yields a message naming ResourceIds.visibilitySwitch.
        int id = ResourceIds.offerNameText;
        TextView offerNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (offerNameText != null) {
            id = ResourceIds.offerDetailText;
            TextView offerDetailText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (offerDetailText != null) {
                id = ResourceIds.visibilitySwitch;
                // A view with this id that is not a SwitchMaterial fails the cast with
                // ClassCastException instead of returning null.
                SwitchMaterial visibilitySwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
                if (visibilitySwitch != null) {
                    return new ItemOfferVisibilityBinding(
                            (MaterialCardView) rootView,
                            offerNameText,
                            offerDetailText,
                            visibilitySwitch
                    );
                }
            }
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public MaterialCardView getRoot() {
        return rootView;
    }
}
