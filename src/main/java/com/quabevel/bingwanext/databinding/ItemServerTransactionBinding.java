/*
 * Gives typed access to the copy and share image buttons and nine text views of one
 * server-transaction card. inflate builds the card layout and passes it to bind, which also
 * accepts a tree inflated elsewhere. bind resolves eleven ids in a fixed order and constructs the
 * binding only when every view is found. The first missing view stops the walk and raises an
 * exception naming its id. Callers then reach the views through the public final fields and the
 * card through getRoot.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemServerTransactionBinding {
    /**
     * bind casts the top element to MaterialCardView, so the layout root must be that type or a
     * subclass.
     */
    private final MaterialCardView rootView;

    /**
     * These are plain ImageButtons. A view with the matching id but of another type fails the cast
     * in bind.
     */
    public final ImageButton copyButton;
    public final ImageButton shareButton;

    public final TextView phoneNumberText;
    public final TextView offerNameText;
    public final TextView amountText;
    public final TextView dateText;
    public final TextView statusText;
    public final TextView referenceText;
    public final TextView serverText;
    public final TextView timeText;
    public final TextView messageText;

    /**
     * Private, so instances come only from bind. Nine arguments share the TextView type, so their
     * order must match the call in bind.
     */
    private ItemServerTransactionBinding(
            MaterialCardView rootView,
            ImageButton copyButton,
            ImageButton shareButton,
            TextView phoneNumberText,
            TextView offerNameText,
            TextView amountText,
            TextView dateText,
            TextView statusText,
            TextView referenceText,
            TextView serverText,
            TextView timeText,
            TextView messageText
    ) {
        this.rootView = rootView;
        this.copyButton = copyButton;
        this.shareButton = shareButton;
        this.phoneNumberText = phoneNumberText;
        this.offerNameText = offerNameText;
        this.amountText = amountText;
        this.dateText = dateText;
        this.statusText = statusText;
        this.referenceText = referenceText;
        this.serverText = serverText;
        this.timeText = timeText;
        this.messageText = messageText;
    }

    public static ItemServerTransactionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemServerTransactionBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflated unattached, so inflate returns the card. Passing the parent still lets
        // the card's layout attributes take effect.
        View root = inflater.inflate(LayoutIds.itemServerTransaction, parent, false);

        // Setting attachToParent to true with a null parent throws a NullPointerException at
        // addView.
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemServerTransactionBinding bind(View rootView) {
        // id is reassigned before each lookup and read after the nest ends. If only the share
        // button is missing, the error names ResourceIds.shareButton.
        int id = ResourceIds.copyButton;
        ImageButton copyButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
        if (copyButton != null) {
            id = ResourceIds.shareButton;
            ImageButton shareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (shareButton != null) {
                id = ResourceIds.phoneNumberText;
                TextView phoneNumberText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (phoneNumberText != null) {
                    // offerNameText, amountText and timeText come from the server-prefixed ids.
                    id = ResourceIds.serverOfferNameText;
                    TextView offerNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (offerNameText != null) {
                        id = ResourceIds.serverAmountText;
                        TextView amountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (amountText != null) {
                            id = ResourceIds.detailText;
                            // Field names and ids differ for the next three: dateText is read from
                            // ResourceIds.detailText, statusText from ResourceIds.errorText and
                            // referenceText from ResourceIds.noteText. A layout change must keep
                            // those ids.
                            TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (dateText != null) {
                                id = ResourceIds.errorText;
                                TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (statusText != null) {
                                    id = ResourceIds.noteText;
                                    TextView referenceText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (referenceText != null) {
                                        id = ResourceIds.serverText;
                                        TextView serverText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (serverText != null) {
                                            id = ResourceIds.serverTimeText;
                                            TextView timeText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (timeText != null) {
                                                id = ResourceIds.messageText;
                                                TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (messageText != null) {
                                                    // Reached only after all eleven lookups succeed. The
                                                    // root cast can still throw ClassCastException when
                                                    // the top element is not a MaterialCardView.
                                                    return new ItemServerTransactionBinding(
                                                            (MaterialCardView) rootView,
                                                            copyButton,
                                                            shareButton,
                                                            phoneNumberText,
                                                            offerNameText,
                                                            amountText,
                                                            dateText,
                                                            statusText,
                                                            referenceText,
                                                            serverText,
                                                            timeText,
                                                            messageText
                                                    );
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached on the first null lookup. getResourceName turns the numeric id into its
        // package:type/entry name for the message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public MaterialCardView getRoot() {
        return rootView;
    }
}
