/*
 * Binds the item_translation_result layout, whose root is a ConstraintLayout with an ImageView and
 * two TextViews. The root is also exposed as translationResultLayout, so that field and getRoot()
 * return the same object. The inflate overloads build the tree and pass it to bind, which looks up
 * the three children in order and throws on the first one that is missing.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemTranslationResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivTranslationIcon;

  /**
   * The same instance as rootView, not a separate child; changes made through either reference
   * affect the same view.
   */
  @NonNull
  public final ConstraintLayout translationResultLayout;

  @NonNull
  public final TextView tvTranslationResult;

  @NonNull
  public final TextView tvTranslationViewAll;

  private ItemTranslationResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivTranslationIcon, @NonNull ConstraintLayout translationResultLayout,
      @NonNull TextView tvTranslationResult, @NonNull TextView tvTranslationViewAll) {
    this.rootView = rootView;
    this.ivTranslationIcon = ivTranslationIcon;
    this.translationResultLayout = translationResultLayout;
    this.tvTranslationResult = tvTranslationResult;
    this.tvTranslationViewAll = tvTranslationViewAll;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTranslationResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTranslationResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView below, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.item_translation_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTranslationResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.ivTranslationIcon;
      ImageView ivTranslationIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTranslationIcon == null) {
        break missingId;
      }

      // Taken from the root itself with no lookup, so this entry can never be missing and id is
      // left unchanged; a later failure still reports tvTranslationResult or tvTranslationViewAll.
      ConstraintLayout translationResultLayout = (ConstraintLayout) rootView;

      id = R.id.tvTranslationResult;
      TextView tvTranslationResult = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslationResult == null) {
        break missingId;
      }

      id = R.id.tvTranslationViewAll;
      TextView tvTranslationViewAll = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslationViewAll == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field; both casts throw ClassCastException
      // if the root is not a ConstraintLayout.
      return new ItemTranslationResultBinding((ConstraintLayout) rootView, ivTranslationIcon,
          translationResultLayout, tvTranslationResult, tvTranslationViewAll);
    }
    // Only reached through a break, so id holds the name of the last child that was looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
