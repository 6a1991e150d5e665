/*
 * Inflates the item_favorite_message layout and holds its root and child views as typed final
 * fields, so callers read a field such as tvMessage instead of searching the view tree themselves.
 * Both inflate overloads end in bind, which looks up every listed child under the root and calls
 * the private constructor only after all of them are found. If any view is absent, bind throws a
 * NullPointerException naming the first missing id in lookup order, so a partly filled object is
 * never returned. Each inflate call builds a new view tree, and each bind call repeats the lookups
 * on the view it is given.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.button.MaterialButton;

public final class ItemFavoriteMessageBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it as the ConstraintLayout that bind cast it to;
   * every public field below is a view found beneath it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout audioContainer;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final MaterialButton btnActions;

  @NonNull
  public final LinearLayout bubbleLayout;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final View cardDivider;

  @NonNull
  public final CheckBox checkBoxSelect;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView ivAudioIcon;

  @NonNull
  public final ImageButton ivAudioPlay;

  @NonNull
  public final ImageView ivCardAvatar;

  @NonNull
  public final ImageView ivContentImage;

  @NonNull
  public final ImageView ivVideoPlay;

  @NonNull
  public final FrameLayout mediaContainer;

  @NonNull
  public final SeekBar seekBarAudio;

  @NonNull
  public final TextView tvAudioDuration;

  @NonNull
  public final TextView tvCardHint;

  @NonNull
  public final TextView tvCardLabel;

  @NonNull
  public final TextView tvCardNickname;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvFavoriteDate;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvSenderName;

  @NonNull
  public final TextView tvTotalTime;

  @NonNull
  public final TextView tvVideoDuration;

  @NonNull
  public final TextView tvVideoSize;

  /**
   * Private, so bind is the only way to create an instance. Adding a view means changing this
   * signature, the field list and the constructor call at the end of bind together.
   */
  private ItemFavoriteMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout audioContainer, @NonNull ImageView avatarImage,
      @NonNull MaterialButton btnActions, @NonNull LinearLayout bubbleLayout,
      @NonNull LinearLayout cardContainer, @NonNull View cardDivider,
      @NonNull CheckBox checkBoxSelect, @NonNull View divider, @NonNull ImageView ivAudioIcon,
      @NonNull ImageButton ivAudioPlay, @NonNull ImageView ivCardAvatar,
      @NonNull ImageView ivContentImage, @NonNull ImageView ivVideoPlay,
      @NonNull FrameLayout mediaContainer, @NonNull SeekBar seekBarAudio,
      @NonNull TextView tvAudioDuration, @NonNull TextView tvCardHint, @NonNull TextView tvCardLabel,
      @NonNull TextView tvCardNickname, @NonNull TextView tvCurrentTime,
      @NonNull TextView tvFavoriteDate, @NonNull TextView tvMessage, @NonNull TextView tvSenderName,
      @NonNull TextView tvTotalTime, @NonNull TextView tvVideoDuration,
      @NonNull TextView tvVideoSize) {
    this.rootView = rootView;
    this.audioContainer = audioContainer;
    this.avatarImage = avatarImage;
    this.btnActions = btnActions;
    this.bubbleLayout = bubbleLayout;
    this.cardContainer = cardContainer;
    this.cardDivider = cardDivider;
    this.checkBoxSelect = checkBoxSelect;
    this.divider = divider;
    this.ivAudioIcon = ivAudioIcon;
    this.ivAudioPlay = ivAudioPlay;
    this.ivCardAvatar = ivCardAvatar;
    this.ivContentImage = ivContentImage;
    this.ivVideoPlay = ivVideoPlay;
    this.mediaContainer = mediaContainer;
    this.seekBarAudio = seekBarAudio;
    this.tvAudioDuration = tvAudioDuration;
    this.tvCardHint = tvCardHint;
    this.tvCardLabel = tvCardLabel;
    this.tvCardNickname = tvCardNickname;
    this.tvCurrentTime = tvCurrentTime;
    this.tvFavoriteDate = tvFavoriteDate;
    this.tvMessage = tvMessage;
    this.tvSenderName = tvSenderName;
    this.tvTotalTime = tvTotalTime;
    this.tvVideoDuration = tvVideoDuration;
    this.tvVideoSize = tvVideoSize;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers get the row's top view
   * without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout attributes are not turned into LayoutParams; use the
   * three-argument overload when the row must take on its container's params.
   */
  @NonNull
  public static ItemFavoriteMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFavoriteMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false. With true, LayoutInflater would return the parent rather than the
    // layout root, and bind would search and cast the wrong view. Passing parent still lets the
    // root get matching LayoutParams.
    View root = inflater.inflate(R.layout.item_favorite_message, parent, false);
    // If attachToParent is true, parent must be non-null, because a null parent throws a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view inflated from this layout by other means. rootView must be a
   * ConstraintLayout, or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static ItemFavoriteMessageBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // id is set before each lookup so that it still holds the failing id after a break. Lookups
      // run in this fixed order: if both tvCardHint and tvMessage were absent, the error would
      // name tvCardHint.
      id = R.id.audioContainer;
      LinearLayout audioContainer = ViewBindings.findChildViewById(rootView, id);
      if (audioContainer == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.btnActions;
      MaterialButton btnActions = ViewBindings.findChildViewById(rootView, id);
      if (btnActions == null) {
        break missingId;
      }

      id = R.id.bubbleLayout;
      LinearLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.cardDivider;
      View cardDivider = ViewBindings.findChildViewById(rootView, id);
      if (cardDivider == null) {
        break missingId;
      }

      id = R.id.checkBoxSelect;
      CheckBox checkBoxSelect = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxSelect == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.ivAudioIcon;
      ImageView ivAudioIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioIcon == null) {
        break missingId;
      }

      id = R.id.ivAudioPlay;
      ImageButton ivAudioPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioPlay == null) {
        break missingId;
      }

      id = R.id.ivCardAvatar;
      ImageView ivCardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCardAvatar == null) {
        break missingId;
      }

      id = R.id.ivContentImage;
      ImageView ivContentImage = ViewBindings.findChildViewById(rootView, id);
      if (ivContentImage == null) {
        break missingId;
      }

      id = R.id.ivVideoPlay;
      ImageView ivVideoPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoPlay == null) {
        break missingId;
      }

      id = R.id.mediaContainer;
      FrameLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.seekBarAudio;
      SeekBar seekBarAudio = ViewBindings.findChildViewById(rootView, id);
      if (seekBarAudio == null) {
        break missingId;
      }

      id = R.id.tvAudioDuration;
      TextView tvAudioDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioDuration == null) {
        break missingId;
      }

      id = R.id.tvCardHint;
      TextView tvCardHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCardHint == null) {
        break missingId;
      }

      id = R.id.tvCardLabel;
      TextView tvCardLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCardLabel == null) {
        break missingId;
      }

      id = R.id.tvCardNickname;
      TextView tvCardNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvCardNickname == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvFavoriteDate;
      TextView tvFavoriteDate = ViewBindings.findChildViewById(rootView, id);
      if (tvFavoriteDate == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvSenderName;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      id = R.id.tvVideoDuration;
      TextView tvVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoDuration == null) {
        break missingId;
      }

      id = R.id.tvVideoSize;
      TextView tvVideoSize = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSize == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view. Many arguments share the TextView
      // type, so swapping two of them would still compile but bind the wrong view; keep this call
      // in constructor parameter order.
      return new ItemFavoriteMessageBinding((ConstraintLayout) rootView, audioContainer, avatarImage,
          btnActions, bubbleLayout, cardContainer, cardDivider, checkBoxSelect, divider, ivAudioIcon,
          ivAudioPlay, ivCardAvatar, ivContentImage, ivVideoPlay, mediaContainer, seekBarAudio,
          tvAudioDuration, tvCardHint, tvCardLabel, tvCardNickname, tvCurrentTime, tvFavoriteDate,
          tvMessage, tvSenderName, tvTotalTime, tvVideoDuration, tvVideoSize);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws here rather than returning null, which keeps the @NonNull contract of bind and both
    // inflate overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
