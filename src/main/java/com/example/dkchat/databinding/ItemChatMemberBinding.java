/*
 * Binds the item_chat_member layout, a LinearLayout root holding a CheckBox, an ImageView and two
 * TextViews, into one object with final fields. inflate creates the view tree and hands its root
 * to bind, and bind can also be called directly on a tree inflated elsewhere. A missing child
 * aborts with a NullPointerException carrying that child's resource name. A layout edit that drops
 * or renames one of these ids therefore shows up on the first bind.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * 聊天群组成员项布局 ViewBinding
 */
public final class ItemChatMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkSelect;

  @NonNull
  public final ImageView imageAvatar;

  @NonNull
  public final TextView textNickname;

  @NonNull
  public final TextView tvAvatarText;

  private ItemChatMemberBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkSelect,
      @NonNull ImageView imageAvatar, @NonNull TextView textNickname,
      @NonNull TextView tvAvatarText) {
    this.rootView = rootView;
    this.checkSelect = checkSelect;
    this.imageAvatar = imageAvatar;
    this.textNickname = textNickname;
    this.tvAvatarText = tvAvatarText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMemberBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout attributes on the root that need a parent's LayoutParams are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chat_member, parent, false);
    // When true, the row is added to parent after inflation, and the returned binding still wraps
    // the row itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatMemberBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets every null check jump to the shared error path below instead of
    // nesting ifs.
    missingId: {
      id = R.id.checkSelect;
      // checkSelect is looked up first, so its id is the one reported when the layout lacks every
      // child.
      CheckBox checkSelect = ViewBindings.findChildViewById(rootView, id);
      if (checkSelect == null) {
        break missingId;
      }

      id = R.id.imageAvatar;
      ImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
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

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ItemChatMemberBinding((LinearLayout) rootView, checkSelect, imageAvatar,
          textNickname, tvAvatarText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
