/*
 * Gives typed access to the ten text views of one offer-statistic card. inflate builds the card
 * from its layout and hands the new tree to bind, and bind also accepts a tree inflated elsewhere.
 * bind looks up each child id in a fixed order and constructs the binding only when every lookup
 * succeeds; otherwise it throws, naming the first id it did not find. All references are final, so
 * a binding always points at the tree it was built from.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemOfferStatisticBinding {
    private final MaterialCardView rootView;

    /**
     * None of these fields can be null after construction, because bind throws before calling the
     * constructor whenever a lookup returns null.
     */
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView valueText;
    public final TextView amountText;
    public final TextView countText;
    public final TextView dateText;
    public final TextView statusText;
    public final TextView timeText;
    public final TextView priceText;
    public final TextView codeText;

    private ItemOfferStatisticBinding(
            MaterialCardView rootView,
            TextView titleText,
            TextView subtitleText,
            TextView valueText,
            TextView amountText,
            TextView countText,
            TextView dateText,
            TextView statusText,
            TextView timeText,
            TextView priceText,
            TextView codeText
    ) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.valueText = valueText;
        this.amountText = amountText;
        this.countText = countText;
        this.dateText = dateText;
        this.statusText = statusText;
        this.timeText = timeText;
        this.priceText = priceText;
        this.codeText = codeText;
    }

    /**
     * Inflates with no parent, so the card is left detached and the caller must add getRoot to a
     * container itself.
     */
    public static ItemOfferStatisticBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemOfferStatisticBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false, so inflate returns the card itself rather than the parent.
        // When a parent is given, it still lets the card's layout attributes produce matching
        // layout params.
        View root = inflater.inflate(LayoutIds.itemOfferStatistic, parent, false);

        // Attaching is done by hand here. Passing true with a null parent throws a
        // NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemOfferStatisticBinding bind(View rootView) {
        // id is reassigned before each lookup and read after the nest ends, so it holds the id
        // that failed. For example, if titleText and subtitleText are found but valueText is not,
        // the error names ResourceIds.valueText.
        int id = ResourceIds.titleText;
        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (titleText != null) {
            id = ResourceIds.subtitleText;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText != null) {
                id = ResourceIds.valueText;
                TextView valueText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (valueText != null) {
                    id = ResourceIds.statAmountText;
                    TextView amountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (amountText != null) {
                        id = ResourceIds.statusText;
                        // countText is filled from the view with id ResourceIds.statusText, while
                        // the statusText field comes from ResourceIds.statStatusText, so field
                        // names and ids do not line up one to one.
                        TextView countText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (countText != null) {
                            id = ResourceIds.statDateText;
                            TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (dateText != null) {
                                id = ResourceIds.statStatusText;
                                TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (statusText != null) {
                                    id = ResourceIds.statTimeText;
                                    TextView timeText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (timeText != null) {
                                        id = ResourceIds.priceText;
                                        TextView priceText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (priceText != null) {
                                            id = ResourceIds.codeText;
                                            TextView codeText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (codeText != null) {
                                                // The root cast runs only after every child is
                                                // found. A layout whose top element is not a
                                                // MaterialCardView fails here with
                                                // ClassCastException rather than with the
                                                // missing-view error.
                                                return new ItemOfferStatisticBinding(
                                                        (MaterialCardView) rootView,
                                                        titleText,
                                                        subtitleText,
                                                        valueText,
                                                        amountText,
                                                        countText,
                                                        dateText,
                                                        statusText,
                                                        timeText,
                                                        priceText,
                                                        codeText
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
        // Reached only when a lookup returned null. getResourceName turns the numeric id into its
        // package:type/entry name for the message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public MaterialCardView getRoot() {
        return rootView;
    }
}
