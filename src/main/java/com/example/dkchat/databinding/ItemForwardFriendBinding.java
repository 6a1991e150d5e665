/*
 * Inflates the item_forward_friend layout and holds its checkbox, avatar image and text views as
 * typed final fields on a LinearLayout root. Both inflate overloads end in bind, which looks up
 * each child and builds the object only when all of them exist. The first absent id stops the
 * lookups and is reported in a NullPointerException.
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
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemForwardFriendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as AppCompatCheckBox, unlike the plain CheckBox in the forward-conversation row, so the
   * view with this id in item_forward_friend must be that class or a subclass, or the assignment
   * in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatCheckBox cbSelect;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvAvatarText;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvUserId;

  private ItemForwardFriendBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatCheckBox cbSelect, @NonNull ImageView ivAvatar,
      @NonNull TextView tvAvatarText, @NonNull TextView tvName, @NonNull TextView tvUserId) {
    this.rootView = rootView;
    this.cbSelect = cbSelect;
    this.ivAvatar = ivAvatar;
    this.tvAvatarText = tvAvatarText;
    this.tvName = tvName;
    this.tvUserId = tvUserId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemForwardFriendBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout attributes do not become LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemForwardFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that root is the layout's own top view, as bind expects. Attaching is done
    // afterwards by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_forward_friend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemForwardFriendBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookups stop at the first null: if cbSelect is missing, the later views are never searched
      // and the error names cbSelect.
      id = R.id.cbSelect;
      AppCompatCheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvAvatarText;
      TextView tvAvatarText = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarText == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvUserId;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      // Reached only after all five children were found; the root must be a LinearLayout for this
      // cast to succeed.
      return new ItemForwardFriendBinding((LinearLayout) rootView, cbSelect, ivAvatar, tvAvatarText,
          tvName, tvUserId);
    }
    // id still holds the last value set before the break, so it names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
