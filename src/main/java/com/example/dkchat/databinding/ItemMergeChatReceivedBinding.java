/*
 * Holds typed references to the ten child views of the item_merge_chat_received layout under a
 * ConstraintLayout root. These cover an avatar, a bubble layout, a media container with an image,
 * a play icon, and duration and size texts, plus message, sender and time texts. Each inflate
 * overload builds the view tree and then calls bind, which resolves every child by ID in a fixed
 * order. The first missing child stops binding with an error naming it. Otherwise the private
 * constructor stores all ten views, so each public field of a returned instance is non-null.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemMergeChatReceivedBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final LinearLayout bubbleLayout;

  @NonNull
  public final ImageView ivContentImage;

  @NonNull
  public final ImageView ivVideoPlay;

  @NonNull
  public final FrameLayout mediaContainer;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvSenderName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvVideoDuration;

  @NonNull
  public final TextView tvVideoSize;

  private ItemMergeChatReceivedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView avatarImage, @NonNull LinearLayout bubbleLayout,
      @NonNull ImageView ivContentImage, @NonNull ImageView ivVideoPlay,
      @NonNull FrameLayout mediaContainer, @NonNull TextView tvMessage,
      @NonNull TextView tvSenderName, @NonNull TextView tvTime,
      @NonNull TextView tvVideoDuration, @NonNull TextView tvVideoSize) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.bubbleLayout = bubbleLayout;
    this.ivContentImage = ivContentImage;
    this.ivVideoPlay = ivVideoPlay;
    this.mediaContainer = mediaContainer;
    this.tvMessage = tvMessage;
    this.tvSenderName = tvSenderName;
    this.tvTime = tvTime;
    this.tvVideoDuration = tvVideoDuration;
    this.tvVideoSize = tvVideoSize;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMergeChatReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMergeChatReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept out of the inflate call and done by addView below, while a non-null
    // parent still provides LayoutParams. If attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.item_merge_chat_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMergeChatReceivedBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // All ten lookups must succeed; the first null exits with id set to that view's ID. For
    // example, if ivVideoPlay and tvVideoSize are both missing, the break happens at ivVideoPlay,
    // so only that name appears in the error. The later lookups are never run.
    missingId: {
      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.bubbleLayout;
      LinearLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.ivContentImage;
      ImageView ivContentImage = ViewBindings.findChildViewById(rootView, id);
      if (ivContentImage == null) {
        break missingId;
      }

      id = R.id.ivVideoPlay;
      ImageView ivVideoPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoPlay == null) {
        break missingId;
      }

      id = R.id.mediaContainer;
      // The variable's declared type drives the generic result of findChildViewById, so a view
      // with this ID that is not a FrameLayout fails with ClassCastException here, not with the
      // missing-view error.
      FrameLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvSenderName;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvVideoDuration;
      TextView tvVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoDuration == null) {
        break missingId;
      }

      id = R.id.tvVideoSize;
      TextView tvVideoSize = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSize == null) {
        break missingId;
      }

      // Requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException at this cast.
      return new ItemMergeChatReceivedBinding((ConstraintLayout) rootView, avatarImage, bubbleLayout,
          ivContentImage, ivVideoPlay, mediaContainer, tvMessage, tvSenderName, tvTime,
          tvVideoDuration, tvVideoSize);
    }
    // Reached only through a break, so id always holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
