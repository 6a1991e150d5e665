/*
 * Wraps the emoji category layout, whose root view is itself the RecyclerView, so binding needs no
 * child lookups. inflate builds the view and passes it to bind, which rejects null and casts the
 * root.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.example.dkchat.R;

public final class FragmentEmojiCategoryBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  /**
   * The same object as rootView, because the layout has no children to resolve.
   */
  @NonNull
  public final RecyclerView emojiRecyclerView;

  private FragmentEmojiCategoryBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView emojiRecyclerView) {
    this.rootView = rootView;
    this.emojiRecyclerView = emojiRecyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmojiCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEmojiCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_emoji_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmojiCategoryBinding bind(@NonNull View rootView) {
    // Without this check, a null would pass the casts below unchanged, since casting null succeeds
    // in Java, and would yield a binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView fails here with ClassCastException.
    RecyclerView emojiRecyclerView = (RecyclerView) rootView;

    return new FragmentEmojiCategoryBinding((RecyclerView) rootView, emojiRecyclerView);
  }
}
