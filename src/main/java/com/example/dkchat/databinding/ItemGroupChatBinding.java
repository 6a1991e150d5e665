/*
 * Holds typed references to the views of the item_group_chat layout: a CardView root with a delete
 * button, an avatar image and two text views. Either inflate overload builds the view tree and
 * hands it to bind. bind resolves each child by ID and throws an error naming the first one it
 * cannot find. Otherwise the private constructor stores the results, so a returned instance has
 * every field set.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemGroupChatBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton deleteGroupButton;

  @NonNull
  public final ImageView groupAvatar;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView memberCount;

  private ItemGroupChatBinding(@NonNull CardView rootView,
      @NonNull ImageButton deleteGroupButton, @NonNull ImageView groupAvatar,
      @NonNull TextView groupName, @NonNull TextView memberCount) {
    this.rootView = rootView;
    this.deleteGroupButton = deleteGroupButton;
    this.groupAvatar = groupAvatar;
    this.groupName = groupName;
    this.memberCount = memberCount;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets a non-null parent supply LayoutParams, while
    // addView below does the attaching as a separate step. When attachToParent is true, parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.item_group_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupChatBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // Lookups run in this order and the first null breaks out with id still set to that view's ID.
    // For example, if groupAvatar and groupName are both absent, id holds R.id.groupAvatar at the
    // break, so only groupAvatar is named in the error.
    missingId: {
      id = R.id.deleteGroupButton;
      ImageButton deleteGroupButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteGroupButton == null) {
        break missingId;
      }

      id = R.id.groupAvatar;
      ImageView groupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (groupAvatar == null) {
        break missingId;
      }

      id = R.id.groupName;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.memberCount;
      TextView memberCount = ViewBindings.findChildViewById(rootView, id);
      if (memberCount == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a CardView; any other root type throws
      // ClassCastException here instead of the named-view error.
      return new ItemGroupChatBinding((CardView) rootView, deleteGroupButton, groupAvatar,
          groupName, memberCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
