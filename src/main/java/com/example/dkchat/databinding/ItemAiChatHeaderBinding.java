/*
 * Binds the item_ai_chat_header layout, a LinearLayout root with one ImageView and five TextViews.
 * Both inflate methods pass the view to bind, which looks up the six children in field order,
 * stops at the first one not found and throws with its resource name. The private constructor
 * therefore only ever receives non-null views. Callers read the children through the public final
 * fields and the root through getRoot.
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

public final class ItemAiChatHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivTopAvatar;

  /**
   * The three hot-question views are separate fields rather than a list, so code that fills them
   * must name each one. Adding a fourth needs an id in the layout, a field, a constructor
   * parameter and a lookup in bind.
   */
  @NonNull
  public final TextView tvHotQuestion1;

  @NonNull
  public final TextView tvHotQuestion2;

  @NonNull
  public final TextView tvHotQuestion3;

  @NonNull
  public final TextView tvTopHint;

  @NonNull
  public final TextView tvTopTitle;

  private ItemAiChatHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivTopAvatar,
      @NonNull TextView tvHotQuestion1, @NonNull TextView tvHotQuestion2,
      @NonNull TextView tvHotQuestion3, @NonNull TextView tvTopHint, @NonNull TextView tvTopTitle) {
    this.rootView = rootView;
    this.ivTopAvatar = ivTopAvatar;
    this.tvHotQuestion1 = tvHotQuestion1;
    this.tvHotQuestion2 = tvHotQuestion2;
    this.tvHotQuestion3 = tvHotQuestion3;
    this.tvTopHint = tvTopHint;
    this.tvTopTitle = tvTopTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiChatHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiChatHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_ai_chat_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiChatHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Example: if tvHotQuestion3 is absent, the avatar and the first two questions are found, id
    // is left as R.id.tvHotQuestion3, control jumps past the return, and the message names that
    // id; tvTopHint and tvTopTitle are never looked up.
    missingId: {
      id = R.id.ivTopAvatar;
      ImageView ivTopAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivTopAvatar == null) {
        break missingId;
      }

      id = R.id.tvHotQuestion1;
      TextView tvHotQuestion1 = ViewBindings.findChildViewById(rootView, id);
      if (tvHotQuestion1 == null) {
        break missingId;
      }

      id = R.id.tvHotQuestion2;
      TextView tvHotQuestion2 = ViewBindings.findChildViewById(rootView, id);
      if (tvHotQuestion2 == null) {
        break missingId;
      }

      id = R.id.tvHotQuestion3;
      TextView tvHotQuestion3 = ViewBindings.findChildViewById(rootView, id);
      if (tvHotQuestion3 == null) {
        break missingId;
      }

      id = R.id.tvTopHint;
      TextView tvTopHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTopHint == null) {
        break missingId;
      }

      id = R.id.tvTopTitle;
      TextView tvTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all six lookups succeed, so a root of another
      // class fails here with ClassCastException.
      return new ItemAiChatHeaderBinding((LinearLayout) rootView, ivTopAvatar, tvHotQuestion1,
          tvHotQuestion2, tvHotQuestion3, tvTopHint, tvTopTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
