/*
 * Holds references to the eleven child views of the item_conversation layout under a
 * RelativeLayout root. inflate builds the tree from the layout and passes its root to bind. bind
 * walks the ids one by one; the first id that findChildViewById cannot locate stops the walk and
 * becomes the message of a NullPointerException. Only a fully resolved tree yields an instance, so
 * every public field is non-null after construction. The instance keeps no other state, and
 * callers set content and visibility directly on the exposed views.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * 会话项布局 ViewBinding
 */
public final class ItemConversationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flAvatar;

  /**
   * Typed as a plain View, so only base View methods are available on it without a cast.
   */
  @NonNull
  public final View itemDivider;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivDraftIcon;

  @NonNull
  public final ImageView ivGroupIcon;

  @NonNull
  public final TextView tvAvatarText;

  /**
   * Declared and looked up as an ImageView, so callers use image methods on it.
   */
  @NonNull
  public final ImageView tvMute;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPreview;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUnread;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ItemConversationBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout flAvatar,
      @NonNull View itemDivider, @NonNull ImageView ivAvatar, @NonNull ImageView ivDraftIcon,
      @NonNull ImageView ivGroupIcon, @NonNull TextView tvAvatarText, @NonNull ImageView tvMute,
      @NonNull TextView tvName, @NonNull TextView tvPreview, @NonNull TextView tvTime,
      @NonNull TextView tvUnread) {
    this.rootView = rootView;
    this.flAvatar = flAvatar;
    this.itemDivider = itemDivider;
    this.ivAvatar = ivAvatar;
    this.ivDraftIcon = ivDraftIcon;
    this.ivGroupIcon = ivGroupIcon;
    this.tvAvatarText = tvAvatarText;
    this.tvMute = tvMute;
    this.tvName = tvName;
    this.tvPreview = tvPreview;
    this.tvTime = tvTime;
    this.tvUnread = tvUnread;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached row that a parent must add before it is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root take parent-specific layout params
    // while it stays detached until the check below.
    View root = inflater.inflate(R.layout.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // With eleven lookups, a missing id late in the list, such as tvUnread, is found only after
    // the ten before it succeed.
    missingId: {
      id = R.id.flAvatar;
      // Each result goes into a local first and fields are set only in the constructor, so a
      // failed bind leaves no partial object.
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.itemDivider;
      View itemDivider = ViewBindings.findChildViewById(rootView, id);
      if (itemDivider == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivDraftIcon;
      ImageView ivDraftIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDraftIcon == null) {
        break missingId;
      }

      id = R.id.ivGroupIcon;
      ImageView ivGroupIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupIcon == null) {
        break missingId;
      }

      id = R.id.tvAvatarText;
      TextView tvAvatarText = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarText == null) {
        break missingId;
      }

      id = R.id.tvMute;
      ImageView tvMute = ViewBindings.findChildViewById(rootView, id);
      if (tvMute == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUnread;
      TextView tvUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvUnread == null) {
        break missingId;
      }

      // The RelativeLayout cast throws ClassCastException if the root element has another type.
      return new ItemConversationBinding((RelativeLayout) rootView, flAvatar, itemDivider, ivAvatar,
          ivDraftIcon, ivGroupIcon, tvAvatarText, tvMute, tvName, tvPreview, tvTime, tvUnread);
    }
    // id holds its last assigned value, which is the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
