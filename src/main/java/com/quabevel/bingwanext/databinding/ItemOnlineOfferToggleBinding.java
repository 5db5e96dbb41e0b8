/*
 * Gives typed access to four text views and the online switch of one offer-toggle card. inflate
 * builds the card and hands it to bind, which also works on a tree inflated elsewhere. bind
 * returns a binding only after all five lookups succeed, and otherwise throws, naming the first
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

public final class ItemOnlineOfferToggleBinding {
    private final MaterialCardView rootView;

    public final TextView offerNameText;
    public final TextView offerPriceText;
    public final TextView offerStatusText;
    public final TextView offerDetailText;
    public final SwitchMaterial onlineSwitch;

    private ItemOnlineOfferToggleBinding(
            MaterialCardView rootView,
            TextView offerNameText,
            TextView offerPriceText,
            TextView offerStatusText,
            TextView offerDetailText,
            SwitchMaterial onlineSwitch
    ) {
        this.rootView = rootView;
        this.offerNameText = offerNameText;
        this.offerPriceText = offerPriceText;
        this.offerStatusText = offerStatusText;
        this.offerDetailText = offerDetailText;
        this.onlineSwitch = onlineSwitch;
    }

    public MaterialCardView getRoot() {
        return rootView;
    }

    public static ItemOnlineOfferToggleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemOnlineOfferToggleBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflated unattached, so the card is returned. Setting attachToParent to true with
        // a null parent makes addView throw a NullPointerException.
        View root = inflater.inflate(LayoutIds.itemOnlineOfferToggle, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemOnlineOfferToggleBinding bind(View rootView) {
        // id tracks the last lookup, so if the third lookup fails, the message names
        // ResourceIds.offerDetailText.
        int id = ResourceIds.toggleOfferNameText;
        TextView offerNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (offerNameText != null) {
            // Ids are not the field names here. offerPriceText is read from
            // ResourceIds.offerNameText and offerStatusText from ResourceIds.offerDetailText,
            // while offerNameText and offerDetailText use the toggle-prefixed ids. Renaming a view
            // in the layout means changing the id used here, not the field.
            id = ResourceIds.offerNameText;
            TextView offerPriceText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (offerPriceText != null) {
                id = ResourceIds.offerDetailText;
                TextView offerStatusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (offerStatusText != null) {
                    id = ResourceIds.toggleOfferDetailText;
                    TextView offerDetailText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (offerDetailText != null) {
                        id = ResourceIds.onlineSwitch;
                        SwitchMaterial onlineSwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
                        if (onlineSwitch != null) {
                            // The card cast happens last, so a non-card root fails with
                            // ClassCastException only once every child exists.
                            return new ItemOnlineOfferToggleBinding(
                                    (MaterialCardView) rootView,
                                    offerNameText,
                                    offerPriceText,
                                    offerStatusText,
                                    offerDetailText,
                                    onlineSwitch
                            );
                        }
                    }
                }
            }
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
