/*
 * Binds the detailed transaction item layout, a MaterialCardView root with thirteen TextViews and
 * a divider. bind looks up the fourteen children in a fixed order and passes them to the private
 * constructor; inflate is layout inflation followed by bind. The last four text views, for error
 * reason, shop tag, timestamp and topped-up text, are required like the rest. A layout without any
 * of them makes bind throw a NullPointerException naming the first id not found. Each field here
 * is filled from the id whose name matches it.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemTransactionEnhancedBinding {
    @NonNull private final MaterialCardView root;

    @NonNull public final TextView dateText;

    @NonNull public final TextView amountText;

    @NonNull public final TextView phoneText;

    @NonNull public final TextView statusText;

    @NonNull public final TextView codeText;

    @NonNull public final TextView noteText;

    @NonNull public final TextView feeText;

    @NonNull public final TextView totalText;

    @NonNull public final TextView balanceText;

    @NonNull public final View divider;

    @NonNull
    public final TextView textErrorReason;

    @NonNull
    public final TextView textShopTag;

    @NonNull
    public final TextView textTimestamp;

    @NonNull
    public final TextView textToppedUp;

    /**
     * Takes fifteen arguments, root first, in the order bind finds them. Most share the TextView
     * type, so swapping two arguments would still compile and bind the wrong views.
     */
    private ItemTransactionEnhancedBinding(@NonNull MaterialCardView root,
            @NonNull TextView dateText, @NonNull TextView amountText, @NonNull TextView phoneText,
            @NonNull TextView statusText, @NonNull TextView codeText, @NonNull TextView noteText,
            @NonNull TextView feeText, @NonNull TextView totalText, @NonNull TextView balanceText,
            @NonNull View divider, @NonNull TextView textErrorReason, @NonNull TextView textShopTag,
            @NonNull TextView textTimestamp, @NonNull TextView textToppedUp) {
        this.root = root;
        this.dateText = dateText;
        this.amountText = amountText;
        this.phoneText = phoneText;
        this.statusText = statusText;
        this.codeText = codeText;
        this.noteText = noteText;
        this.feeText = feeText;
        this.totalText = totalText;
        this.balanceText = balanceText;
        this.divider = divider;
        this.textErrorReason = textErrorReason;
        this.textShopTag = textShopTag;
        this.textTimestamp = textTimestamp;
        this.textToppedUp = textToppedUp;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return root;
    }

    /**
     * Inflates a detached item, with no parent and no attachment.
     */
    @NonNull
    public static ItemTransactionEnhancedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTransactionEnhancedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the root itself; the parent only supplies layout params.
        // When attachToParent is true, a null parent makes addView throw a NullPointerException.
        View root = inflater.inflate(LayoutIds.itemTransactionEnhanced, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTransactionEnhancedBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // Each step writes id before searching, so a break leaves id on the failing lookup. For
        // example, if transactionBalance is the first id not found, the eight earlier lookups
        // succeed, id holds ResourceIds.transactionBalance at the break, and the message names it.
        missingId: {
            id = ResourceIds.transactionDate;
            // findChildViewById looks only among the children of rootView and returns null when
            // the id is absent.
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = ResourceIds.transactionAmount;
            TextView amountText = ViewBindings.findChildViewById(rootView, id);
            if (amountText == null) {
                break missingId;
            }

            id = ResourceIds.transactionPhone;
            TextView phoneText = ViewBindings.findChildViewById(rootView, id);
            if (phoneText == null) {
                break missingId;
            }

            id = ResourceIds.transactionStatus;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = ResourceIds.transactionCode;
            TextView codeText = ViewBindings.findChildViewById(rootView, id);
            if (codeText == null) {
                break missingId;
            }

            id = ResourceIds.transactionNote;
            TextView noteText = ViewBindings.findChildViewById(rootView, id);
            if (noteText == null) {
                break missingId;
            }

            id = ResourceIds.transactionFee;
            TextView feeText = ViewBindings.findChildViewById(rootView, id);
            if (feeText == null) {
                break missingId;
            }

            id = ResourceIds.transactionTotal;
            TextView totalText = ViewBindings.findChildViewById(rootView, id);
            if (totalText == null) {
                break missingId;
            }

            id = ResourceIds.transactionBalance;
            TextView balanceText = ViewBindings.findChildViewById(rootView, id);
            if (balanceText == null) {
                break missingId;
            }

            id = ResourceIds.transactionDivider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            // The four trailing lookups use ids without the transaction prefix, but they are still
            // required children of this root.
            id = ResourceIds.textErrorReason;
            TextView textErrorReason = ViewBindings.findChildViewById(rootView, id);
            if (textErrorReason == null) {
                break missingId;
            }

            id = ResourceIds.textShopTag;
            TextView textShopTag = ViewBindings.findChildViewById(rootView, id);
            if (textShopTag == null) {
                break missingId;
            }

            id = ResourceIds.textTimestamp;
            TextView textTimestamp = ViewBindings.findChildViewById(rootView, id);
            if (textTimestamp == null) {
                break missingId;
            }

            id = ResourceIds.textToppedUp;
            TextView textToppedUp = ViewBindings.findChildViewById(rootView, id);
            if (textToppedUp == null) {
                break missingId;
            }

            // The cast requires the root to be a MaterialCardView, otherwise it throws a
            // ClassCastException.
            return new ItemTransactionEnhancedBinding((MaterialCardView) rootView, dateText,
                    amountText, phoneText, statusText, codeText, noteText, feeText, totalText,
                    balanceText, divider, textErrorReason, textShopTag, textTimestamp,
                    textToppedUp);
        }
        // Reached only after a break; the resource name of id makes the message identify the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
