/*
 * Holds typed references to the emoji panel's views: two tab labels, the indicator below them, the
 * pager for basic emoji and the list for custom emoji. Like the camera binding, inflate passes the
 * new layout to bind, and bind throws on the first missing id. Otherwise it builds the binding
 * through the private constructor.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.dkchat.R;

/**
 * Views of R.layout.emoji_panel: two tabs, their indicator, the emoji pager and the custom grid.
 */
public final class EmojiPanelBinding implements ViewBinding {
  /**
   * The layout root, cast to LinearLayout in bind. A root of another type fails with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView customEmojiRecyclerView;

  @NonNull
  public final ViewPager2 emojiViewPager;

  @NonNull
  public final TextView tabBasicEmoji;

  @NonNull
  public final TextView tabCustomEmoji;

  /**
   * Typed as a plain View, so only View methods are available on it, such as visibility and layout
   * params.
   */
  @NonNull
  public final View tabIndicator;

  private EmojiPanelBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView customEmojiRecyclerView, @NonNull ViewPager2 emojiViewPager,
      @NonNull TextView tabBasicEmoji, @NonNull TextView tabCustomEmoji,
      @NonNull View tabIndicator) {
    this.rootView = rootView;
    this.customEmojiRecyclerView = customEmojiRecyclerView;
    this.emojiViewPager = emojiViewPager;
    this.tabBasicEmoji = tabBasicEmoji;
    this.tabCustomEmoji = tabCustomEmoji;
    this.tabIndicator = tabIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmojiPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmojiPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to the parent only after inflation, so a null parent with attachToParent
    // true throws.
    View root = inflater.inflate(R.layout.emoji_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmojiPanelBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order. The first null breaks out with id still set, so the error
    // message names that view.
    missingId: {
      id = R.id.customEmojiRecyclerView;
      RecyclerView customEmojiRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (customEmojiRecyclerView == null) {
        break missingId;
      }

      id = R.id.emojiViewPager;
      ViewPager2 emojiViewPager = ViewBindings.findChildViewById(rootView, id);
      if (emojiViewPager == null) {
        break missingId;
      }

      id = R.id.tabBasicEmoji;
      TextView tabBasicEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tabBasicEmoji == null) {
        break missingId;
      }

      id = R.id.tabCustomEmoji;
      TextView tabCustomEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tabCustomEmoji == null) {
        break missingId;
      }

      id = R.id.tabIndicator;
      View tabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tabIndicator == null) {
        break missingId;
      }

      return new EmojiPanelBinding((LinearLayout) rootView, customEmojiRecyclerView,
          emojiViewPager, tabBasicEmoji, tabCustomEmoji, tabIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
