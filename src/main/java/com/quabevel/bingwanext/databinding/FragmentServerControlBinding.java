/*
 * Binds the layout referenced by LayoutIds.fragment_server_control to typed, non-null fields.
 * Either inflate method inflates that layout and hands its root to bind, or a caller calls bind on
 * an existing view. bind looks up twelve required child ids, all named with a server_ prefix, in a
 * fixed order, and builds the instance only when all are found; otherwise it throws with the first
 * missing id's name.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * The constructor is private, so instances come only from bind, and each field is final and set
 * once per binding.
 */
public final class FragmentServerControlBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton btnFirst;

    @NonNull
    public final MaterialButton btnSecond;

    @NonNull
    public final CardView cardFirst;

    @NonNull
    public final CardView cardSecond;

    @NonNull
    public final CardView cardThird;

    /**
     * Declared as a plain View, so bind applies no cast to it and any widget type under that id is
     * accepted.
     */
    @NonNull
    public final View dividerView;

    @NonNull
    public final TextView textFifth;

    @NonNull
    public final TextView textFirst;

    @NonNull
    public final TextView textFourth;

    @NonNull
    public final TextView textSecond;

    @NonNull
    public final TextView textSixth;

    @NonNull
    public final TextView textThird;

    /**
     * The parameter order matches bind's lookup order. Many neighbouring parameters share a type,
     * so a swapped argument in bind's call compiles yet binds the wrong widget.
     */
    private FragmentServerControlBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnFirst,
            @NonNull MaterialButton btnSecond, @NonNull CardView cardFirst, @NonNull CardView cardSecond,
            @NonNull CardView cardThird, @NonNull View dividerView, @NonNull TextView textFirst,
            @NonNull TextView textSecond, @NonNull TextView textThird, @NonNull TextView textFourth,
            @NonNull TextView textFifth, @NonNull TextView textSixth) {
        this.rootView = rootView;
        this.btnFirst = btnFirst;
        this.btnSecond = btnSecond;
        this.cardFirst = cardFirst;
        this.cardSecond = cardSecond;
        this.cardThird = cardThird;
        this.dividerView = dividerView;
        this.textFirst = textFirst;
        this.textSecond = textSecond;
        this.textThird = textThird;
        this.textFourth = textFourth;
        this.textFifth = textFifth;
        this.textSixth = textSixth;
    }

    @NonNull
    public static FragmentServerControlBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing one is reported below.
        int id;
        // A break here skips the return and reaches the throw, with id holding the lookup that
        // failed.
        missingId:
        {
            // findChildViewById searches only below rootView. A view found under this id that is
            // not a MaterialButton makes the cast throw ClassCastException.
            id = ResourceIds.server_btn_first;
            MaterialButton btnFirst = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnFirst == null) {
                break missingId;
            }

            id = ResourceIds.server_btn_second;
            MaterialButton btnSecond = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnSecond == null) {
                break missingId;
            }

            id = ResourceIds.server_card_first;
            CardView cardFirst = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (cardFirst == null) {
                break missingId;
            }

            id = ResourceIds.server_card_second;
            CardView cardSecond = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (cardSecond == null) {
                break missingId;
            }

            id = ResourceIds.server_card_third;
            CardView cardThird = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (cardThird == null) {
                break missingId;
            }

            id = ResourceIds.server_divider_view;
            // The only lookup without a cast, matching the View type of its field.
            View dividerView = ViewBindings.findChildViewById(rootView, id);
            if (dividerView == null) {
                break missingId;
            }

            id = ResourceIds.server_text_first;
            TextView textFirst = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textFirst == null) {
                break missingId;
            }

            id = ResourceIds.server_text_second;
            TextView textSecond = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textSecond == null) {
                break missingId;
            }

            id = ResourceIds.server_text_third;
            TextView textThird = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textThird == null) {
                break missingId;
            }

            id = ResourceIds.server_text_fourth;
            TextView textFourth = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textFourth == null) {
                break missingId;
            }

            id = ResourceIds.server_text_fifth;
            TextView textFifth = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textFifth == null) {
                break missingId;
            }

            id = ResourceIds.server_text_sixth;
            TextView textSixth = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textSixth == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout only after all twelve children are found, so a
            // wrongly typed root fails with ClassCastException.
            return new FragmentServerControlBinding((ConstraintLayout) rootView, btnFirst, btnSecond, cardFirst,
                    cardSecond, cardThird, dividerView, textFirst, textSecond, textThird, textFourth, textFifth,
                    textSixth);
        }
        // getResourceName throws Resources.NotFoundException if id is unknown; otherwise the
        // message carries the full resource name of the missing view.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @NonNull
    public ConstraintLayout getRootView() {
        return rootView;
    }

    @NonNull
    public static FragmentServerControlBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentServerControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false so that the returned view is the layout's own root, which bind needs, while
        // parent still supplies LayoutParams.
        View root = inflater.inflate(LayoutIds.fragment_server_control, parent, false);
        // Needs a non-null parent whenever attachToParent is true; otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
