/*
 * Turns the item_blacklist_user layout into a holder of typed references: a CardView root plus an
 * ImageButton, an ImageView and four TextViews. The two inflate methods funnel into bind. bind
 * resolves the six children in a fixed order and fails fast with a NullPointerException naming the
 * first absent id. Nothing is cached between calls, and each bind call searches the tree again.
 * Creating the holder once per inflated view and reusing its public final fields avoids repeated
 * searches.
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

/**
 * 黑名单用户项布局 ViewBinding
 */
public final class ItemBlacklistUserBinding implements ViewBinding {
  /**
   * Returned by getRoot; all the child fields are descendants of this view.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton btnRemove;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvBlackTime;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRemark;

  private ItemBlacklistUserBinding(@NonNull CardView rootView, @NonNull ImageButton btnRemove,
      @NonNull ImageView ivAvatar, @NonNull TextView tvAccount, @NonNull TextView tvBlackTime,
      @NonNull TextView tvName, @NonNull TextView tvRemark) {
    this.rootView = rootView;
    this.btnRemove = btnRemove;
    this.ivAvatar = ivAvatar;
    this.tvAccount = tvAccount;
    this.tvBlackTime = tvBlackTime;
    this.tvName = tvName;
    this.tvRemark = tvRemark;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBlacklistUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the result is detached and has no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBlacklistUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that bind receives the inflated CardView, not the
    // parent.
    View root = inflater.inflate(R.layout.item_blacklist_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBlacklistUserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in the order below. If several ids are absent, only the first one reached is
    // reported, for example btnRemove before ivAvatar.
    missingId: {
      id = R.id.btnRemove;
      // findChildViewById searches the root's descendants and returns null when no view has the
      // id.
      ImageButton btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvBlackTime;
      TextView tvBlackTime = ViewBindings.findChildViewById(rootView, id);
      if (tvBlackTime == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvRemark;
      TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      // The cast succeeds only when the layout's root is a CardView; any other root type throws
      // ClassCastException.
      return new ItemBlacklistUserBinding((CardView) rootView, btnRemove, ivAvatar, tvAccount,
          tvBlackTime, tvName, tvRemark);
    }
    // Reached only through a break, so id always holds the id of the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
