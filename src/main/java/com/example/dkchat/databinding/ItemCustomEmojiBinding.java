/*
 * Wraps the item_custom_emoji layout, whose root is a single ImageView, so there are no child
 * lookups. bind casts the given view and stores it twice, as the private root and as
 * customEmojiImage. Both names therefore refer to one object.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.dkchat.R;

/**
 * 自定义表情项布局 ViewBinding
 */
public final class ItemCustomEmojiBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView customEmojiImage;

  private ItemCustomEmojiBinding(@NonNull ImageView rootView, @NonNull ImageView customEmojiImage) {
    this.rootView = rootView;
    this.customEmojiImage = customEmojiImage;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_custom_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomEmojiBinding bind(@NonNull View rootView) {
    // With no child lookups, this null check and the cast below are the only validation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    ImageView customEmojiImage = (ImageView) rootView;

    return new ItemCustomEmojiBinding((ImageView) rootView, customEmojiImage);
  }
}
