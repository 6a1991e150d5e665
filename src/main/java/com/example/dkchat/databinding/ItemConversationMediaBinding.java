/*
 * Wraps the item_conversation_media layout: a CardView root with a plain View, two ImageViews and
 * a TextView. The static inflate methods create the tree and delegate to bind. bind resolves the
 * four children in order and builds the holder only when all four exist. Otherwise it throws a
 * NullPointerException that names the first missing id.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * 会话媒体项（图片/视频）布局 ViewBinding
 */
public final class ItemConversationMediaBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * A plain View bound by id like the others, so the layout must still give it that id.
   */
  @NonNull
  public final View borderOverlay;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final ImageView ivThumb;

  @NonNull
  public final TextView tvError;

  private ItemConversationMediaBinding(@NonNull CardView rootView, @NonNull View borderOverlay,
      @NonNull ImageView ivPlay, @NonNull ImageView ivThumb, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.borderOverlay = borderOverlay;
    this.ivPlay = ivPlay;
    this.ivThumb = ivThumb;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates a detached card, leaving attachment to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned root is the CardView that bind casts.
    View root = inflater.inflate(R.layout.item_conversation_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationMediaBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run borderOverlay, ivPlay, ivThumb, tvError, and that order decides which id is
    // reported when several are absent.
    missingId: {
      id = R.id.borderOverlay;
      View borderOverlay = ViewBindings.findChildViewById(rootView, id);
      if (borderOverlay == null) {
        break missingId;
      }

      id = R.id.ivPlay;
      ImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlay == null) {
        break missingId;
      }

      id = R.id.ivThumb;
      ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root is not a CardView.
      return new ItemConversationMediaBinding((CardView) rootView, borderOverlay, ivPlay, ivThumb,
          tvError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
