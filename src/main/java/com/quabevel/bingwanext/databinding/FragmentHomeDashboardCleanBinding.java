/*
 * Holds typed references to the views of the fragment_home_dashboard_clean layout so callers can
 * reach them without repeated id lookups. Either inflate overload inflates the layout and hands
 * the root to bind, which looks up every required child by id and then passes them all to the
 * private constructor. bind can also be called directly on a root that is already inflated. Every
 * field is final and set once, so the fields keep pointing at the views found during bind. If any
 * required child is absent, no binding is built and bind throws.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class FragmentHomeDashboardCleanBinding {
    /**
     * Root of the layout, kept as the NestedScrollView that bind received.
     */
    private final NestedScrollView rootView;

    /**
     * Returns the root passed to bind; when the binding comes from inflate, this is the newly
     * inflated layout root.
     */
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * The four layouts, two images, recycler and twelve text views below are each non-null once
     * constructed, because bind refuses to build a binding if any lookup returns null.
     */
    public final LinearLayout firstLayout;

    public final LinearLayout secondLayout;

    public final LinearLayout thirdLayout;

    public final LinearLayout fourthLayout;

    public final ImageView firstImage;

    public final ImageView secondImage;

    public final RecyclerView recyclerView;

    public final TextView firstTextView;

    public final TextView secondTextView;

    public final TextView thirdTextView;

    public final TextView fourthTextView;

    public final TextView fifthTextView;

    public final TextView sixthTextView;

    public final TextView seventhTextView;

    public final TextView eighthTextView;

    public final TextView ninthTextView;

    public final TextView tenthTextView;

    public final TextView eleventhTextView;

    public final TextView twelfthTextView;

    /**
     * Private, so bind is the only way to get an instance; it copies the already-checked views
     * into the final fields in parameter order.
     */
    private FragmentHomeDashboardCleanBinding(NestedScrollView rootView, LinearLayout firstLayout,
            LinearLayout secondLayout, LinearLayout thirdLayout, LinearLayout fourthLayout,
            ImageView firstImage, ImageView secondImage, RecyclerView recyclerView,
            TextView firstTextView, TextView secondTextView, TextView thirdTextView,
            TextView fourthTextView, TextView fifthTextView, TextView sixthTextView,
            TextView seventhTextView, TextView eighthTextView, TextView ninthTextView,
            TextView tenthTextView, TextView eleventhTextView, TextView twelfthTextView) {
        this.rootView = rootView;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
        this.thirdLayout = thirdLayout;
        this.fourthLayout = fourthLayout;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
        this.recyclerView = recyclerView;
        this.firstTextView = firstTextView;
        this.secondTextView = secondTextView;
        this.thirdTextView = thirdTextView;
        this.fourthTextView = fourthTextView;
        this.fifthTextView = fifthTextView;
        this.sixthTextView = sixthTextView;
        this.seventhTextView = seventhTextView;
        this.eighthTextView = eighthTextView;
        this.ninthTextView = ninthTextView;
        this.tenthTextView = tenthTextView;
        this.eleventhTextView = eleventhTextView;
        this.twelfthTextView = twelfthTextView;
    }

    /**
     * Looks up each required child by id in a fixed order and stops at the first one that is
     * missing; the view passed in must be the layout's NestedScrollView root.
     */
    public static FragmentHomeDashboardCleanBinding bind(View rootView) {
        // A missing view breaks out with its id for the error message.
        int id;
        // The labeled block lets any failed lookup jump straight to the error path below while id
        // still holds the id that failed; reaching the return means all nineteen children were
        // found.
        missingId: {
            id = ResourceIds.firstLayout;
            // findChildViewById returns null when no child with this id is found, and a null
            // result is the only thing that breaks out of the block.
            LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
            if (firstLayout == null) {
                break missingId;
            }

            id = ResourceIds.secondLayout;
            LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
            if (secondLayout == null) {
                break missingId;
            }

            id = ResourceIds.thirdLayout;
            LinearLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
            if (thirdLayout == null) {
                break missingId;
            }

            id = ResourceIds.fourthLayout;
            LinearLayout fourthLayout = ViewBindings.findChildViewById(rootView, id);
            if (fourthLayout == null) {
                break missingId;
            }

            id = ResourceIds.firstImage;
            ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
            if (firstImage == null) {
                break missingId;
            }

            id = ResourceIds.secondImage;
            ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
            if (secondImage == null) {
                break missingId;
            }

            id = ResourceIds.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = ResourceIds.firstTextView;
            TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
            if (firstTextView == null) {
                break missingId;
            }

            id = ResourceIds.secondTextView;
            TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
            if (secondTextView == null) {
                break missingId;
            }

            id = ResourceIds.thirdTextView;
            TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
            if (thirdTextView == null) {
                break missingId;
            }

            id = ResourceIds.fourthTextView;
            TextView fourthTextView = ViewBindings.findChildViewById(rootView, id);
            if (fourthTextView == null) {
                break missingId;
            }

            id = ResourceIds.fifthTextView;
            TextView fifthTextView = ViewBindings.findChildViewById(rootView, id);
            if (fifthTextView == null) {
                break missingId;
            }

            id = ResourceIds.sixthTextView;
            TextView sixthTextView = ViewBindings.findChildViewById(rootView, id);
            if (sixthTextView == null) {
                break missingId;
            }

            id = ResourceIds.seventhTextView;
            TextView seventhTextView = ViewBindings.findChildViewById(rootView, id);
            if (seventhTextView == null) {
                break missingId;
            }

            id = ResourceIds.eighthTextView;
            TextView eighthTextView = ViewBindings.findChildViewById(rootView, id);
            if (eighthTextView == null) {
                break missingId;
            }

            id = ResourceIds.ninthTextView;
            TextView ninthTextView = ViewBindings.findChildViewById(rootView, id);
            if (ninthTextView == null) {
                break missingId;
            }

            id = ResourceIds.tenthTextView;
            TextView tenthTextView = ViewBindings.findChildViewById(rootView, id);
            if (tenthTextView == null) {
                break missingId;
            }

            id = ResourceIds.eleventhTextView;
            TextView eleventhTextView = ViewBindings.findChildViewById(rootView, id);
            if (eleventhTextView == null) {
                break missingId;
            }

            id = ResourceIds.twelfthTextView;
            TextView twelfthTextView = ViewBindings.findChildViewById(rootView, id);
            if (twelfthTextView == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a NestedScrollView, even when
            // every child lookup succeeded.
            return new FragmentHomeDashboardCleanBinding((NestedScrollView) rootView, firstLayout,
                    secondLayout, thirdLayout, fourthLayout, firstImage, secondImage, recyclerView,
                    firstTextView, secondTextView, thirdTextView, fourthTextView, fifthTextView,
                    sixthTextView, seventhTextView, eighthTextView, ninthTextView, tenthTextView,
                    eleventhTextView, twelfthTextView);
        }
        // Example: if the first two layouts are found but thirdLayout is not, id still equals
        // ResourceIds.thirdLayout, and its full resource name goes into the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Inflates with no parent and no attachment, so the root gets no layout params from a parent.
     */
    public static FragmentHomeDashboardCleanBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentHomeDashboardCleanBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Always passes false so the inflater returns the inflated root itself rather than the
        // parent; a non-null parent is still used to build the root's layout params.
        View root = inflater.inflate(LayoutIds.fragment_home_dashboard_clean, parent, false);
        // Attachment is done here by hand instead; attachToParent true requires a non-null parent,
        // or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attachment, so a missing child still throws even though the root was
        // already added to parent.
        return bind(root);
    }
}
