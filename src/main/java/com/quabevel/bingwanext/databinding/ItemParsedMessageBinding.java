/*
 * Gives typed access to the six text views of one parsed-message card. inflate builds the card and
 * passes it to bind, which also accepts a tree inflated elsewhere. bind looks up each view in
 * order and builds the binding only if all are found; otherwise it throws, naming the first
 * missing id.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemParsedMessageBinding {
    /**
     * The root here is an androidx CardView, and the cast in bind requires that type or a subclass
     * such as MaterialCardView.
     */
    private final CardView rootView;

    public final TextView senderText;
    public final TextView messageBodyText;
    public final TextView amountText;
    public final TextView phoneNumberText;
    public final TextView timestampText;
    public final TextView statusText;

    private ItemParsedMessageBinding(
            CardView rootView,
            TextView senderText,
            TextView messageBodyText,
            TextView amountText,
            TextView phoneNumberText,
            TextView timestampText,
            TextView statusText
    ) {
        this.rootView = rootView;
        this.senderText = senderText;
        this.messageBodyText = messageBodyText;
        this.amountText = amountText;
        this.phoneNumberText = phoneNumberText;
        this.timestampText = timestampText;
        this.statusText = statusText;
    }

    public CardView getRoot() {
        return rootView;
    }

    public static ItemParsedMessageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemParsedMessageBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated unattached, so the card itself is returned. Attaching needs a non-null parent,
        // or addView throws.
        View root = inflater.inflate(LayoutIds.itemParsedMessage, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemParsedMessageBinding bind(View rootView) {
        // Field names and ids differ here: senderText reads ResourceIds.customerName, amountText
        // reads ResourceIds.amount, phoneNumberText reads ResourceIds.msisdn and statusText reads
        // ResourceIds.messageStatusText. id keeps the last id tried, so if the amount view is
        // absent, the error names ResourceIds.amount.
        int id = ResourceIds.customerName;
        TextView senderText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (senderText != null) {
            id = ResourceIds.messageBodyText;
            TextView messageBodyText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (messageBodyText != null) {
                id = ResourceIds.amount;
                TextView amountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (amountText != null) {
                    id = ResourceIds.msisdn;
                    TextView phoneNumberText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (phoneNumberText != null) {
                        id = ResourceIds.timestampText;
                        TextView timestampText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (timestampText != null) {
                            id = ResourceIds.messageStatusText;
                            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (statusText != null) {
                                return new ItemParsedMessageBinding(
                                        (CardView) rootView,
                                        senderText,
                                        messageBodyText,
                                        amountText,
                                        phoneNumberText,
                                        timestampText,
                                        statusText
                                );
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a null lookup. getResourceName converts the numeric id to its
        // package:type/entry name for the exception message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
