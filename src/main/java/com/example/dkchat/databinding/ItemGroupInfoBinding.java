/*
 * Binds the item_group_info layout: a LinearLayout root holding an edit-name image, an avatar
 * image, avatar text and a group name. Construction follows a single path. inflate creates the
 * tree, and bind looks up the four children by ID and throws if any is absent. The private
 * constructor only stores what bind found, so callers can read the public fields without null
 * checks.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemGroupInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnEditGroupName;

  @NonNull
  public final ImageView imageGroupAvatar;

  @NonNull
  public final TextView tvGroupAvatarText;

  @NonNull
  public final TextView tvGroupName;

  private ItemGroupInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnEditGroupName, @NonNull ImageView imageGroupAvatar,
      @NonNull TextView tvGroupAvatarText, @NonNull TextView tvGroupName) {
    this.rootView = rootView;
    this.btnEditGroupName = btnEditGroupName;
    this.imageGroupAvatar = imageGroupAvatar;
    this.tvGroupAvatarText = tvGroupAvatarText;
    this.tvGroupName = tvGroupName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root has no parent and no
    // parent-derived LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies LayoutParams during inflation even though attaching happens
    // separately through addView. A true attachToParent with a null parent fails on that addView
    // call.
    View root = inflater.inflate(R.layout.item_group_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupInfoBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // The first lookup that returns null ends the block with id holding that view's ID. For
    // example, if imageGroupAvatar is missing, the error names imageGroupAvatar, even when
    // tvGroupAvatarText and tvGroupName are missing too.
    missingId: {
      id = R.id.btnEditGroupName;
      ImageView btnEditGroupName = ViewBindings.findChildViewById(rootView, id);
      if (btnEditGroupName == null) {
        break missingId;
      }

      id = R.id.imageGroupAvatar;
      ImageView imageGroupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageGroupAvatar == null) {
        break missingId;
      }

      id = R.id.tvGroupAvatarText;
      TextView tvGroupAvatarText = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupAvatarText == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      // Casting assumes the layout root is a LinearLayout; a different root type raises
      // ClassCastException here.
      return new ItemGroupInfoBinding((LinearLayout) rootView, btnEditGroupName, imageGroupAvatar,
          tvGroupAvatarText, tvGroupName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
