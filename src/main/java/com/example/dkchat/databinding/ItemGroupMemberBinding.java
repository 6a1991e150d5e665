/*
 * Binds the item_group_member layout: a LinearLayout root with an avatar image, a delete badge
 * image, a nickname text and avatar text. inflate produces the view tree and passes it to bind.
 * bind finds each of the four children by ID and either throws naming the first missing one or
 * builds an instance whose fields are all non-null.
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

public final class ItemGroupMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageAvatar;

  @NonNull
  public final ImageView ivDeleteBadge;

  @NonNull
  public final TextView textNickname;

  @NonNull
  public final TextView tvAvatarText;

  private ItemGroupMemberBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageAvatar,
      @NonNull ImageView ivDeleteBadge, @NonNull TextView textNickname,
      @NonNull TextView tvAvatarText) {
    this.rootView = rootView;
    this.imageAvatar = imageAvatar;
    this.ivDeleteBadge = ivDeleteBadge;
    this.textNickname = textNickname;
    this.tvAvatarText = tvAvatarText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so layout parameters from a container are not applied at
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a non-null parent, inflation takes its LayoutParams, and addView then attaches only
    // when asked. attachToParent set to true requires a non-null parent, or addView is called on
    // null.
    View root = inflater.inflate(R.layout.item_group_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMemberBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // The order of lookups decides which ID is reported. For example, with ivDeleteBadge and
    // tvAvatarText both absent, the break happens at ivDeleteBadge, so that is the name in the
    // message.
    missingId: {
      id = R.id.imageAvatar;
      ImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
        break missingId;
      }

      id = R.id.ivDeleteBadge;
      ImageView ivDeleteBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivDeleteBadge == null) {
        break missingId;
      }

      id = R.id.textNickname;
      TextView textNickname = ViewBindings.findChildViewById(rootView, id);
      if (textNickname == null) {
        break missingId;
      }

      id = R.id.tvAvatarText;
      TextView tvAvatarText = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarText == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed; otherwise a ClassCastException
      // is thrown.
      return new ItemGroupMemberBinding((LinearLayout) rootView, imageAvatar, ivDeleteBadge,
          textNickname, tvAvatarText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
