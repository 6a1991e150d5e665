/*
 * Inflates or wraps the item_audio_to_text_result layout and holds typed, non-null references to
 * its root ConstraintLayout and three child views. Both inflate overloads end in bind. bind looks
 * up each child by id and builds the holder through the private constructor, or throws naming the
 * first id it could not find. The root doubles as audioTextResultLayout, so that field and getRoot
 * return the same object. Callers reach the views through the public final fields after a static
 * factory returns.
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

/**
 * 语音转文字结果消息布局 ViewBinding
 */
public final class ItemAudioToTextResultBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout audioTextResultLayout;

  @NonNull
  public final ImageView ivAudioTextIcon;

  @NonNull
  public final TextView tvAudioTextResult;

  @NonNull
  public final TextView tvAudioViewAll;

  private ItemAudioToTextResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout audioTextResultLayout, @NonNull ImageView ivAudioTextIcon,
      @NonNull TextView tvAudioTextResult, @NonNull TextView tvAudioViewAll) {
    this.rootView = rootView;
    this.audioTextResultLayout = audioTextResultLayout;
    this.ivAudioTextIcon = ivAudioTextIcon;
    this.tvAudioTextResult = tvAudioTextResult;
    this.tvAudioViewAll = tvAudioViewAll;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioToTextResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioToTextResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching is requested, so the returned view is the layout
    // root rather than the parent. A non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.item_audio_to_text_result, parent, false);
    // Attaching requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioToTextResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that
    // failed, so the code after the block can report it.
    missingId: {
      // The root is cast without a lookup because it is itself the layout's ConstraintLayout. A
      // root of another type throws ClassCastException here.
      ConstraintLayout audioTextResultLayout = (ConstraintLayout) rootView;

      id = R.id.ivAudioTextIcon;
      ImageView ivAudioTextIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioTextIcon == null) {
        break missingId;
      }

      id = R.id.tvAudioTextResult;
      TextView tvAudioTextResult = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioTextResult == null) {
        break missingId;
      }

      id = R.id.tvAudioViewAll;
      TextView tvAudioViewAll = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioViewAll == null) {
        break missingId;
      }

      return new ItemAudioToTextResultBinding((ConstraintLayout) rootView, audioTextResultLayout,
          ivAudioTextIcon, tvAudioTextResult, tvAudioViewAll);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the missing view. For example, if only the tvAudioViewAll lookup returned null, the message
    // ends with that view's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
