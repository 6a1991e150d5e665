/*
 * Keeps typed references to 35 descendant views of an inflated item_message_sent tree, so callers
 * use final fields instead of repeated id lookups. Both inflate overloads build the tree from the
 * layout resource, add it to a parent only on request, then pass its root to bind. bind finds
 * every required view by id and either returns a complete instance or throws. Instances hold no
 * other state, and every field is assigned once in the constructor.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * Implementing ViewBinding lets code that only knows the interface still get the root through
 * getRoot. The constructor is private, so only bind can create an instance, and that keeps every
 * field below non-null.
 */
public final class ItemMessageSentBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot with its ConstraintLayout type; bind throws
   * ClassCastException if the root it is given has another class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is the descendant of the root whose R.id has the same name; callers may
   * change these views, but the fields cannot be reassigned.
   */
  @NonNull
  public final FrameLayout audioContainer;

  /**
   * Declared as plain View, as cardDivider is, so the lookup for this id accepts a view of any
   * class, unlike the typed fields, whose class must match.
   */
  @NonNull
  public final View audioUnreadDot;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final LinearLayout bubbleLayout;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final View cardDivider;

  @NonNull
  public final CheckBox cbMultiSelect;

  @NonNull
  public final FrameLayout emojiContainer;

  @NonNull
  public final ImageView ivCardAvatar;

  @NonNull
  public final ImageView ivEmojiImage;

  @NonNull
  public final ImageView ivMediaStatusIcon;

  @NonNull
  public final ImageView ivMessageImage;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final FrameLayout mediaContainer;

  @NonNull
  public final FrameLayout mediaStatusOverlay;

  @NonNull
  public final ProgressBar progressBarAudio;

  @NonNull
  public final TextView tvAudioCurrentTime;

  @NonNull
  public final TextView tvAudioDuration;

  @NonNull
  public final TextView tvCardHint;

  @NonNull
  public final TextView tvCardLabel;

  @NonNull
  public final TextView tvCardNickname;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvMediaStatus;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUploadProgress;

  @NonNull
  public final TextView tvVideoDuration;

  @NonNull
  public final TextView tvVideoLabel;

  @NonNull
  public final TextView tvVideoSize;

  @NonNull
  public final ProgressBar uploadProgressBar;

  @NonNull
  public final LinearLayout uploadProgressContainer;

  @NonNull
  public final FrameLayout uploadProgressOverlay;

  @NonNull
  public final LinearLayout videoPlayContainer;

  /**
   * Parameters follow field declaration order and are filled positionally by the single call in
   * bind. Many TextView parameters sit side by side, so a reordering that is not mirrored there
   * still compiles and puts views in the wrong fields.
   */
  private ItemMessageSentBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout audioContainer, @NonNull View audioUnreadDot,
      @NonNull ImageView avatarImage, @NonNull ImageButton btnPlayPause,
      @NonNull LinearLayout bubbleLayout, @NonNull LinearLayout cardContainer,
      @NonNull View cardDivider, @NonNull CheckBox cbMultiSelect,
      @NonNull FrameLayout emojiContainer, @NonNull ImageView ivCardAvatar,
      @NonNull ImageView ivEmojiImage, @NonNull ImageView ivMediaStatusIcon,
      @NonNull ImageView ivMessageImage, @NonNull ImageView ivPlayIcon,
      @NonNull FrameLayout mediaContainer, @NonNull FrameLayout mediaStatusOverlay,
      @NonNull ProgressBar progressBarAudio, @NonNull TextView tvAudioCurrentTime,
      @NonNull TextView tvAudioDuration, @NonNull TextView tvCardHint, @NonNull TextView tvCardLabel,
      @NonNull TextView tvCardNickname, @NonNull TextView tvLoading, @NonNull TextView tvMediaStatus,
      @NonNull TextView tvMessage, @NonNull TextView tvStatus, @NonNull TextView tvTime,
      @NonNull TextView tvUploadProgress, @NonNull TextView tvVideoDuration,
      @NonNull TextView tvVideoLabel, @NonNull TextView tvVideoSize,
      @NonNull ProgressBar uploadProgressBar, @NonNull LinearLayout uploadProgressContainer,
      @NonNull FrameLayout uploadProgressOverlay, @NonNull LinearLayout videoPlayContainer) {
    this.rootView = rootView;
    this.audioContainer = audioContainer;
    this.audioUnreadDot = audioUnreadDot;
    this.avatarImage = avatarImage;
    this.btnPlayPause = btnPlayPause;
    this.bubbleLayout = bubbleLayout;
    this.cardContainer = cardContainer;
    this.cardDivider = cardDivider;
    this.cbMultiSelect = cbMultiSelect;
    this.emojiContainer = emojiContainer;
    this.ivCardAvatar = ivCardAvatar;
    this.ivEmojiImage = ivEmojiImage;
    this.ivMediaStatusIcon = ivMediaStatusIcon;
    this.ivMessageImage = ivMessageImage;
    this.ivPlayIcon = ivPlayIcon;
    this.mediaContainer = mediaContainer;
    this.mediaStatusOverlay = mediaStatusOverlay;
    this.progressBarAudio = progressBarAudio;
    this.tvAudioCurrentTime = tvAudioCurrentTime;
    this.tvAudioDuration = tvAudioDuration;
    this.tvCardHint = tvCardHint;
    this.tvCardLabel = tvCardLabel;
    this.tvCardNickname = tvCardNickname;
    this.tvLoading = tvLoading;
    this.tvMediaStatus = tvMediaStatus;
    this.tvMessage = tvMessage;
    this.tvStatus = tvStatus;
    this.tvTime = tvTime;
    this.tvUploadProgress = tvUploadProgress;
    this.tvVideoDuration = tvVideoDuration;
    this.tvVideoLabel = tvVideoLabel;
    this.tvVideoSize = tvVideoSize;
    this.uploadProgressBar = uploadProgressBar;
    this.uploadProgressContainer = uploadProgressContainer;
    this.uploadProgressOverlay = uploadProgressOverlay;
    this.videoPlayContainer = videoPlayContainer;
  }

  /**
   * Returns the same root object on every call, typed as ConstraintLayout so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, LayoutInflater has nothing to resolve the root element's layout_
   * attributes against and drops them; the tree is also left unattached.
   */
  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given but attachToParent is false, parent only supplies layout parameters, and
   * adding the root is left to the caller.
   */
  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so this call returns the layout's own root rather than parent;
    // bind needs that root because it casts it and searches beneath it.
    View root = inflater.inflate(R.layout.item_message_sent, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException. The add happens before bind, so the root stays attached even if bind
    // then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also accepts a root that was inflated elsewhere. It checks all 35 ids before building
   * anything, so it returns either an instance with every field set or nothing at all.
   */
  @NonNull
  public static ItemMessageSentBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // Every failed check breaks out past the return, so the code after this block runs only when a
    // view was missing, and id then holds that view's id.
    missingId: {
      // Lookups run in the alphabetical order of the field names, so when several views are
      // missing, only the first in that order is reported; once it is present, the next missing
      // one would be.
      id = R.id.audioContainer;
      // findChildViewById takes its result type from this local variable, so a view with this id
      // but another class causes ClassCastException here instead of the NullPointerException
      // below.
      FrameLayout audioContainer = ViewBindings.findChildViewById(rootView, id);
      if (audioContainer == null) {
        break missingId;
      }

      id = R.id.audioUnreadDot;
      View audioUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (audioUnreadDot == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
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

      id = R.id.cbMultiSelect;
      CheckBox cbMultiSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbMultiSelect == null) {
        break missingId;
      }

      id = R.id.emojiContainer;
      FrameLayout emojiContainer = ViewBindings.findChildViewById(rootView, id);
      if (emojiContainer == null) {
        break missingId;
      }

      id = R.id.ivCardAvatar;
      ImageView ivCardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCardAvatar == null) {
        break missingId;
      }

      id = R.id.ivEmojiImage;
      ImageView ivEmojiImage = ViewBindings.findChildViewById(rootView, id);
      if (ivEmojiImage == null) {
        break missingId;
      }

      id = R.id.ivMediaStatusIcon;
      ImageView ivMediaStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaStatusIcon == null) {
        break missingId;
      }

      id = R.id.ivMessageImage;
      ImageView ivMessageImage = ViewBindings.findChildViewById(rootView, id);
      if (ivMessageImage == null) {
        break missingId;
      }

      id = R.id.ivPlayIcon;
      ImageView ivPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayIcon == null) {
        break missingId;
      }

      id = R.id.mediaContainer;
      FrameLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.mediaStatusOverlay;
      FrameLayout mediaStatusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (mediaStatusOverlay == null) {
        break missingId;
      }

      id = R.id.progressBarAudio;
      ProgressBar progressBarAudio = ViewBindings.findChildViewById(rootView, id);
      if (progressBarAudio == null) {
        break missingId;
      }

      id = R.id.tvAudioCurrentTime;
      TextView tvAudioCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioCurrentTime == null) {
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

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      id = R.id.tvMediaStatus;
      TextView tvMediaStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaStatus == null) {
        break missingId;
      }

      // Worked case: if every view up to tvMediaStatus exists but tvMessage does not, id stays
      // R.id.tvMessage. The break skips the ten remaining lookups and the return, and the message
      // names the tvMessage resource.
      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUploadProgress;
      TextView tvUploadProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadProgress == null) {
        break missingId;
      }

      id = R.id.tvVideoDuration;
      TextView tvVideoDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoDuration == null) {
        break missingId;
      }

      id = R.id.tvVideoLabel;
      TextView tvVideoLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoLabel == null) {
        break missingId;
      }

      id = R.id.tvVideoSize;
      TextView tvVideoSize = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoSize == null) {
        break missingId;
      }

      id = R.id.uploadProgressBar;
      ProgressBar uploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBar == null) {
        break missingId;
      }

      id = R.id.uploadProgressContainer;
      LinearLayout uploadProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressContainer == null) {
        break missingId;
      }

      id = R.id.uploadProgressOverlay;
      FrameLayout uploadProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressOverlay == null) {
        break missingId;
      }

      // This is the last check; passing it means all 35 lookups returned non-null views.
      id = R.id.videoPlayContainer;
      LinearLayout videoPlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayContainer == null) {
        break missingId;
      }

      // The root's class is checked only at this cast, so a root of another class throws
      // ClassCastException even after every child was found.
      return new ItemMessageSentBinding((ConstraintLayout) rootView, audioContainer, audioUnreadDot,
          avatarImage, btnPlayPause, bubbleLayout, cardContainer, cardDivider, cbMultiSelect,
          emojiContainer, ivCardAvatar, ivEmojiImage, ivMediaStatusIcon, ivMessageImage, ivPlayIcon,
          mediaContainer, mediaStatusOverlay, progressBarAudio, tvAudioCurrentTime, tvAudioDuration,
          tvCardHint, tvCardLabel, tvCardNickname, tvLoading, tvMediaStatus, tvMessage, tvStatus,
          tvTime, tvUploadProgress, tvVideoDuration, tvVideoLabel, tvVideoSize, uploadProgressBar,
          uploadProgressContainer, uploadProgressOverlay, videoPlayContainer);
    }
    // getResourceName turns the numeric id into its full package:id/name form, so the message
    // names the view rather than showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches the exception, so it reaches whoever called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
