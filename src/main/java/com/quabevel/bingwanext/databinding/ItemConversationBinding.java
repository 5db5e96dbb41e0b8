/*
 * Binds a card-style list item whose root is a MaterialCardView and exposes five of its descendant
 * views. inflate creates the item, adds it to parent when asked, and calls bind. bind looks up
 * each view by id and either returns a complete binding or throws naming the first missing view.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * Only bind calls the private constructor, so every field is set.
 */
public final class ItemConversationBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView nameText;

  /**
   * Typed as plain View, so a view of any class with this id passes the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView snippetText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView initialText;

  private ItemConversationBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView nameText, @NonNull View divider,
      @NonNull TextView snippetText, @NonNull TextView timeText, @NonNull TextView initialText) {
    this.rootView = rootView;
    this.nameText = nameText;
    this.divider = divider;
    this.snippetText = snippetText;
    this.timeText = timeText;
    this.initialText = initialText;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Checks run in the order name, divider, snippet, time, initial. If the divider and
    // initialText are both missing, id stops at conversation_divider.
    missingId: {
      id = ResourceIds.conversation_first_text_view;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = ResourceIds.conversation_divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = ResourceIds.conversation_second_text_view;
      TextView snippetText = ViewBindings.findChildViewById(rootView, id);
      if (snippetText == null) {
        break missingId;
      }

      // Shares item_shared_text_view with ItemChatMessageBinding. The lookup is scoped to this
      // item's root.
      id = ResourceIds.item_shared_text_view;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = ResourceIds.initialText;
      TextView initialText = ViewBindings.findChildViewById(rootView, id);
      if (initialText == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView only after all five lookups pass. Another root type
      // fails with ClassCastException here.
      return new ItemConversationBinding((MaterialCardView) rootView, nameText, divider,
          snippetText, timeText, initialText);
    }
    // The id kept from the break becomes a resource name in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
