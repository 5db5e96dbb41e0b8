/*
 * Gives typed access to the two action buttons and eight text views of one retry-transaction card.
 * inflate builds the card layout and passes it to bind, which also works on a tree inflated
 * elsewhere. bind resolves ten ids in a fixed order and builds the binding only if each one is
 * found; otherwise it throws, naming the first missing id. Callers read the buttons and texts
 * through the public final fields and reach the card through getRoot.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemRetryTransactionBinding {
    /**
     * Returned by getRoot. bind requires the layout's top element to be a MaterialCardView.
     */
    private final MaterialCardView rootView;

    /**
     * Both buttons are MaterialButton. A view with the matching id but of another type fails the
     * cast in bind with ClassCastException.
     */
    public final MaterialButton retryButton;
    public final MaterialButton cancelButton;

    public final TextView phoneNumberText;
    public final TextView amountText;
    public final TextView offerNameText;
    public final TextView dateText;
    public final TextView statusText;
    public final TextView attemptCountText;
    public final TextView errorText;
    public final TextView timeText;

    private ItemRetryTransactionBinding(
            MaterialCardView rootView,
            MaterialButton retryButton,
            MaterialButton cancelButton,
            TextView phoneNumberText,
            TextView amountText,
            TextView offerNameText,
            TextView dateText,
            TextView statusText,
            TextView attemptCountText,
            TextView errorText,
            TextView timeText
    ) {
        this.rootView = rootView;
        this.retryButton = retryButton;
        this.cancelButton = cancelButton;
        this.phoneNumberText = phoneNumberText;
        this.amountText = amountText;
        this.offerNameText = offerNameText;
        this.dateText = dateText;
        this.statusText = statusText;
        this.attemptCountText = attemptCountText;
        this.errorText = errorText;
        this.timeText = timeText;
    }

    public MaterialCardView getRoot() {
        return rootView;
    }

    public static ItemRetryTransactionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemRetryTransactionBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflated unattached, so the card is returned. With attachToParent true, the
        // parent must be non-null for addView.
        View root = inflater.inflate(LayoutIds.itemRetryTransaction, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemRetryTransactionBinding bind(View rootView) {
        // retryButton is read from ResourceIds.primaryButton, not from a retry-named id. id is
        // reassigned before each lookup, so the error after the nest names whichever id failed.
        int id = ResourceIds.primaryButton;
        MaterialButton retryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (retryButton != null) {
            id = ResourceIds.cancelButton;
            MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (cancelButton != null) {
                id = ResourceIds.phoneNumberText;
                TextView phoneNumberText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (phoneNumberText != null) {
                    id = ResourceIds.amountText;
                    TextView amountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (amountText != null) {
                        // offerNameText and, further down, timeText use the retry-prefixed ids
                        // ResourceIds.retryOfferNameText and ResourceIds.retryTimeText.
                        id = ResourceIds.retryOfferNameText;
                        TextView offerNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (offerNameText != null) {
                            id = ResourceIds.dateText;
                            TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (dateText != null) {
                                id = ResourceIds.statusText;
                                TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (statusText != null) {
                                    id = ResourceIds.detailText;
                                    // attemptCountText is filled from the view with id
                                    // ResourceIds.detailText.
                                    TextView attemptCountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (attemptCountText != null) {
                                        id = ResourceIds.errorText;
                                        TextView errorText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (errorText != null) {
                                            id = ResourceIds.retryTimeText;
                                            TextView timeText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (timeText != null) {
                                                // Reached only after all ten lookups succeed. The
                                                // root cast can still throw ClassCastException if
                                                // the top element is not a MaterialCardView.
                                                return new ItemRetryTransactionBinding(
                                                        (MaterialCardView) rootView,
                                                        retryButton,
                                                        cancelButton,
                                                        phoneNumberText,
                                                        amountText,
                                                        offerNameText,
                                                        dateText,
                                                        statusText,
                                                        attemptCountText,
                                                        errorText,
                                                        timeText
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
        // For example, if the buttons and phone text are found but the amount text is not, id
        // equals ResourceIds.amountText and the message names that resource.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
