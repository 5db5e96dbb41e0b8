/*
 * Binds the home-screen transaction item layout, a MaterialCardView root with twelve TextViews and
 * a divider, all of them required. inflate either returns a detached root or adds it to the given
 * parent, then delegates to bind, which resolves the thirteen children in a fixed order. A child
 * that is not found stops binding with a NullPointerException naming its resource, and no partial
 * binding is returned. Three fields take views from ids with other names: text written to
 * noteText, typeText or balanceText lands in the remark, note and total views.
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

public final class ItemTransactionHomeBinding {
    @NonNull private final MaterialCardView root;

    @NonNull public final TextView dateText;

    @NonNull public final TextView amountText;

    @NonNull public final TextView phoneText;

    @NonNull public final TextView statusText;

    @NonNull public final TextView codeText;

    @NonNull public final TextView noteText;

    @NonNull public final TextView typeText;

    @NonNull public final TextView feeText;

    @NonNull public final TextView balanceText;

    @NonNull public final View divider;

    @NonNull
    public final TextView textErrorReason;

    @NonNull
    public final TextView textShopTag;

    @NonNull
    public final TextView textTimestamp;

    /**
     * Only bind calls this. The many TextView parameters mean a swapped pair would compile, so the
     * argument order in bind must match this list.
     */
    private ItemTransactionHomeBinding(@NonNull MaterialCardView root, @NonNull TextView dateText,
            @NonNull TextView amountText, @NonNull TextView phoneText,
            @NonNull TextView statusText, @NonNull TextView codeText, @NonNull TextView noteText,
            @NonNull TextView typeText, @NonNull TextView feeText, @NonNull TextView balanceText,
            @NonNull View divider, @NonNull TextView textErrorReason, @NonNull TextView textShopTag,
            @NonNull TextView textTimestamp) {
        this.root = root;
        this.dateText = dateText;
        this.amountText = amountText;
        this.phoneText = phoneText;
        this.statusText = statusText;
        this.codeText = codeText;
        this.noteText = noteText;
        this.typeText = typeText;
        this.feeText = feeText;
        this.balanceText = balanceText;
        this.divider = divider;
        this.textErrorReason = textErrorReason;
        this.textShopTag = textShopTag;
        this.textTimestamp = textTimestamp;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return root;
    }

    /**
     * Inflates with no parent, so the root is not attached anywhere.
     */
    @NonNull
    public static ItemTransactionHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTransactionHomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is always done by addView, never by the inflater, and only when requested. A
        // null parent together with attachToParent set to true throws a NullPointerException.
        View root = inflater.inflate(LayoutIds.itemTransactionHome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTransactionHomeBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // A break carries the id of the first lookup that failed. If textShopTag is the first
        // absent id, the eleven earlier lookups succeed, and the message names textShopTag.
        missingId: {
            id = ResourceIds.transactionDate;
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

            // noteText is filled from the transactionRemark view, and on the next lookup typeText
            // is filled from the transactionNote view.
            id = ResourceIds.transactionRemark;
            TextView noteText = ViewBindings.findChildViewById(rootView, id);
            if (noteText == null) {
                break missingId;
            }

            id = ResourceIds.transactionNote;
            TextView typeText = ViewBindings.findChildViewById(rootView, id);
            if (typeText == null) {
                break missingId;
            }

            id = ResourceIds.transactionFee;
            TextView feeText = ViewBindings.findChildViewById(rootView, id);
            if (feeText == null) {
                break missingId;
            }

            // balanceText is filled from the transactionTotal view; this layout is not searched
            // for a transactionBalance id.
            id = ResourceIds.transactionTotal;
            TextView balanceText = ViewBindings.findChildViewById(rootView, id);
            if (balanceText == null) {
                break missingId;
            }

            id = ResourceIds.transactionDivider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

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

            // The cast requires a MaterialCardView root, or it throws a ClassCastException.
            return new ItemTransactionHomeBinding((MaterialCardView) rootView, dateText, amountText,
                    phoneText, statusText, codeText, noteText, typeText, feeText, balanceText,
                    divider, textErrorReason, textShopTag, textTimestamp);
        }
        // Only the break path reaches here, with id still holding the id that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
