/*
 * Gives typed access to the image, title and description views of one onboarding page. inflate
 * builds the page layout and passes it to bind, which can also be used on an existing tree. bind
 * succeeds only when all three views are present, and otherwise throws, naming the id that was
 * missing.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemOnboardingPageBinding {
    private final ConstraintLayout rootView;

    public final ImageView pageImage;
    public final TextView pageTitleText;
    public final TextView pageDescriptionText;

    private ItemOnboardingPageBinding(
            ConstraintLayout rootView,
            ImageView pageImage,
            TextView pageTitleText,
            TextView pageDescriptionText
    ) {
        this.rootView = rootView;
        this.pageImage = pageImage;
        this.pageTitleText = pageTitleText;
        this.pageDescriptionText = pageDescriptionText;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ItemOnboardingPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemOnboardingPageBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflates unattached, so the ConstraintLayout itself is returned. Attaching then needs a
        // non-null parent, or addView throws a NullPointerException.
        View root = inflater.inflate(LayoutIds.itemOnboardingPage, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemOnboardingPageBinding bind(View rootView) {
        // id is updated before each lookup, so after the nest it holds the failed id. A page
        // missing only its description reports ResourceIds.pageDescriptionText.
        int id = ResourceIds.pageImage;
        ImageView pageImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (pageImage != null) {
            id = ResourceIds.pageTitleText;
            TextView pageTitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (pageTitleText != null) {
                id = ResourceIds.pageDescriptionText;
                TextView pageDescriptionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (pageDescriptionText != null) {
                    // The root must be a ConstraintLayout, or this cast throws ClassCastException
                    // even though all children were found.
                    return new ItemOnboardingPageBinding(
                            (ConstraintLayout) rootView,
                            pageImage,
                            pageTitleText,
                            pageDescriptionText
                    );
                }
            }
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
