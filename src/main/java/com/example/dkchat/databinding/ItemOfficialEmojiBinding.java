/*
 * Keeps typed references to the two views inside an inflated item_official_emoji tree whose root
 * is a FrameLayout; bind finds them after an inflate overload builds the tree.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemOfficialEmojiBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Both fields are set only by bind through the private constructor and are never null.
   */
  @NonNull
  public final ImageButton btnAddEmoji;

  @NonNull
  public final ImageView officialEmojiImage;

  private ItemOfficialEmojiBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnAddEmoji, @NonNull ImageView officialEmojiImage) {
    this.rootView = rootView;
    this.btnAddEmoji = btnAddEmoji;
    this.officialEmojiImage = officialEmojiImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfficialEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null; otherwise parent only lends layout
   * parameters to the inflated root.
   */
  @NonNull
  public static ItemOfficialEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_official_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfficialEmojiBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // btnAddEmoji is checked first, so if both views are missing, the error names only
    // btnAddEmoji.
    missingId: {
      id = R.id.btnAddEmoji;
      ImageButton btnAddEmoji = ViewBindings.findChildViewById(rootView, id);
      if (btnAddEmoji == null) {
        break missingId;
      }

      id = R.id.officialEmojiImage;
      ImageView officialEmojiImage = ViewBindings.findChildViewById(rootView, id);
      if (officialEmojiImage == null) {
        break missingId;
      }

      // Casting to FrameLayout throws ClassCastException when the root has another class, even if
      // both children were found.
      return new ItemOfficialEmojiBinding((FrameLayout) rootView, btnAddEmoji, officialEmojiImage);
    }
    // The resource name of the failed id makes up the end of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
