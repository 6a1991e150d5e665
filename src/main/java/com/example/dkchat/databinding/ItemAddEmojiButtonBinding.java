/*
 * Wraps the item_add_emoji_button layout, whose root is a LinearLayout, and binds no child views.
 * Both inflate methods end in bind, which only checks the root for null and casts it.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.dkchat.R;

public final class ItemAddEmojiButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemAddEmojiButtonBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAddEmojiButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAddEmojiButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_add_emoji_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAddEmojiButtonBinding bind(@NonNull View rootView) {
    // With no child lookup, this check is the only place a null root is caught; without it the
    // cast below would let null through and produce a binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAddEmojiButtonBinding((LinearLayout) rootView);
  }
}
