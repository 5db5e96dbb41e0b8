/*
 * Binds a message-item layout whose root is a FrameLayout and exposes two LinearLayouts and four
 * TextViews from it. inflate builds the item and then calls bind. bind resolves each child by id,
 * in field order, and throws on the first absent one, so every returned field is non-null.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemChatMessageBinding {
  /**
   * bind casts the given root to FrameLayout. Any other root type fails with ClassCastException
   * after the lookups.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final TextView firstTextView;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final TextView secondTextView;

  @NonNull
  public final TextView thirdTextView;

  @NonNull
  public final TextView fourthTextView;

  private ItemChatMessageBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout firstLayout, @NonNull TextView firstTextView,
      @NonNull LinearLayout secondLayout, @NonNull TextView secondTextView,
      @NonNull TextView thirdTextView, @NonNull TextView fourthTextView) {
    this.rootView = rootView;
    this.firstLayout = firstLayout;
    this.firstTextView = firstTextView;
    this.secondLayout = secondLayout;
    this.secondTextView = secondTextView;
    this.thirdTextView = thirdTextView;
    this.fourthTextView = fourthTextView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.item_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only bind calls the private constructor, so each instance has passed all six lookups.
   */
  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // With both the second layout and the third text view missing, id ends as
    // chat_message_second_layout, and only that view is reported.
    missingId: {
      id = ResourceIds.chat_message_first_layout;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.chat_message_first_text_view;
      TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = ResourceIds.chat_message_second_layout;
      LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.chat_message_second_text_view;
      TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = ResourceIds.chat_message_third_text_view;
      TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
      if (thirdTextView == null) {
        break missingId;
      }

      // Uses the same id constant that ItemConversationBinding uses for its timeText lookup. Each
      // bind searches only under its own root, so the two layouts can share the id.
      id = ResourceIds.item_shared_text_view;
      TextView fourthTextView = ViewBindings.findChildViewById(rootView, id);
      if (fourthTextView == null) {
        break missingId;
      }

      // All six views exist once control reaches here. The cast is the only check on the root's
      // type.
      return new ItemChatMessageBinding((FrameLayout) rootView, firstLayout, firstTextView,
          secondLayout, secondTextView, thirdTextView, fourthTextView);
    }
    // The id kept from the break is turned into a resource name so the message identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
