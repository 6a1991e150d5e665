/*
 * Holds typed references to the views of the item_message_received layout so callers can reach
 * them without repeated lookups. An instance comes either from inflate, which inflates that layout
 * and can add it to a parent, or from bind on a root inflated elsewhere. Both routes end in bind.
 * bind resolves each child view by ID in a fixed order and throws with the name of the first ID it
 * cannot find, so a binding exists only when every view was found. getRoot hands back the
 * ConstraintLayout root the other views sit under.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * The class is final and its constructor is private, so the static bind is the only way an
 * instance is built. Implementing ViewBinding means getRoot is the one member generic code can
 * rely on.
 */
public final class ItemMessageReceivedBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed ConstraintLayout because bind casts
   * the root to that type before calling the constructor.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and set once in the constructor from a lookup that bind has already
   * checked against null. Holders of a binding can therefore dereference these views without null
   * checks. They keep pointing at the same view objects for as long as the binding is kept.
   */
  @NonNull
  public final FrameLayout audioContainer;

  /**
   * Declared as plain View, like cardDivider, so only View-level members such as visibility are
   * reachable without a cast.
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

  /**
   * bind looks this field up by R.id.guideline_message_max. Its field name is the camelCase form
   * of that ID, unlike the others, whose names match their IDs exactly.
   */
  @NonNull
  public final Guideline guidelineMessageMax;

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
  public final TextView tvSenderName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUploadProgress;

  @NonNull
  public final TextView tvUploadProgressInternal;

  @NonNull
  public final TextView tvVideoDuration;

  @NonNull
  public final TextView tvVideoLabel;

  @NonNull
  public final TextView tvVideoSize;

  @NonNull
  public final ProgressBar uploadProgressBar;

  @NonNull
  public final ProgressBar uploadProgressBarInternal;

  @NonNull
  public final LinearLayout uploadProgressContainer;

  @NonNull
  public final FrameLayout uploadProgressOverlay;

  @NonNull
  public final LinearLayout videoPlayContainer;

  /**
   * Only bind calls this, after every lookup has succeeded. Many parameters share a type (fifteen
   * are TextView), so a swapped pair here or in bind's argument list would still compile but wire
   * a field to the wrong view.
   */
  private ItemMessageReceivedBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout audioContainer, @NonNull View audioUnreadDot,
      @NonNull ImageView avatarImage, @NonNull ImageButton btnPlayPause,
      @NonNull LinearLayout bubbleLayout, @NonNull LinearLayout cardContainer,
      @NonNull View cardDivider, @NonNull CheckBox cbMultiSelect,
      @NonNull FrameLayout emojiContainer, @NonNull Guideline guidelineMessageMax,
      @NonNull ImageView ivCardAvatar, @NonNull ImageView ivEmojiImage,
      @NonNull ImageView ivMediaStatusIcon, @NonNull ImageView ivMessageImage,
      @NonNull ImageView ivPlayIcon, @NonNull FrameLayout mediaContainer,
      @NonNull FrameLayout mediaStatusOverlay, @NonNull ProgressBar progressBarAudio,
      @NonNull TextView tvAudioCurrentTime, @NonNull TextView tvAudioDuration,
      @NonNull TextView tvCardHint, @NonNull TextView tvCardLabel, @NonNull TextView tvCardNickname,
      @NonNull TextView tvLoading, @NonNull TextView tvMediaStatus, @NonNull TextView tvMessage,
      @NonNull TextView tvSenderName, @NonNull TextView tvTime, @NonNull TextView tvUploadProgress,
      @NonNull TextView tvUploadProgressInternal, @NonNull TextView tvVideoDuration,
      @NonNull TextView tvVideoLabel, @NonNull TextView tvVideoSize,
      @NonNull ProgressBar uploadProgressBar, @NonNull ProgressBar uploadProgressBarInternal,
      @NonNull LinearLayout uploadProgressContainer, @NonNull FrameLayout uploadProgressOverlay,
      @NonNull LinearLayout videoPlayContainer) {
    // References are stored as given. Nothing is checked here because bind has already broken out
    // on any null lookup.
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
    this.guidelineMessageMax = guidelineMessageMax;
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
    this.tvSenderName = tvSenderName;
    this.tvTime = tvTime;
    this.tvUploadProgress = tvUploadProgress;
    this.tvUploadProgressInternal = tvUploadProgressInternal;
    this.tvVideoDuration = tvVideoDuration;
    this.tvVideoLabel = tvVideoLabel;
    this.tvVideoSize = tvVideoSize;
    this.uploadProgressBar = uploadProgressBar;
    this.uploadProgressBarInternal = uploadProgressBarInternal;
    this.uploadProgressContainer = uploadProgressContainer;
    this.uploadProgressOverlay = uploadProgressOverlay;
    this.videoPlayContainer = videoPlayContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root passed to bind. When the binding came from inflate, that is the freshly
    // inflated layout root, never the parent it may have been added to.
    return rootView;
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // A shorthand with no parent. The inflated root is attached to nothing, and its XML layout
    // parameters are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so LayoutInflater returns the layout's own root rather than the parent,
    // which is the view bind has to search. Attaching, when wanted, is done separately just below.
    View root = inflater.inflate(R.layout.item_message_received, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException. With false, a null parent is accepted.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView. If an ID is missing, the exception is thrown after the
    // root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ItemMessageReceivedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The successful path returns from inside this labelled block, so the code after it runs only
    // when a lookup fails and breaks out. id is assigned before each lookup, so after a break it
    // still holds the ID that failed.
    missingId: {
      id = R.id.audioContainer;
      // ViewBindings.findChildViewById searches the views under rootView, skipping rootView
      // itself, and yields null when no view carries the ID. The result's type comes from the
      // variable it is assigned to.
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

      id = R.id.guideline_message_max;
      // The same null check applies here. If this lookup fails, id holds
      // R.id.guideline_message_max, and that name is what ends up in the exception message.
      Guideline guidelineMessageMax = ViewBindings.findChildViewById(rootView, id);
      if (guidelineMessageMax == null) {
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

      id = R.id.tvUploadProgressInternal;
      TextView tvUploadProgressInternal = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadProgressInternal == null) {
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

      id = R.id.uploadProgressBarInternal;
      ProgressBar uploadProgressBarInternal = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBarInternal == null) {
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

      id = R.id.videoPlayContainer;
      LinearLayout videoPlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayContainer == null) {
        // The last lookup. Reaching the constructor call below means none of the earlier checks
        // broke out.
        break missingId;
      }

      // The cast throws ClassCastException if the root is some other type. It runs only after all
      // lookups pass, so a wrong root type with every ID present fails here rather than with the
      // missing-ID exception.
      return new ItemMessageReceivedBinding((ConstraintLayout) rootView, audioContainer,
          audioUnreadDot, avatarImage, btnPlayPause, bubbleLayout, cardContainer, cardDivider,
          cbMultiSelect, emojiContainer, guidelineMessageMax, ivCardAvatar, ivEmojiImage,
          ivMediaStatusIcon, ivMessageImage, ivPlayIcon, mediaContainer, mediaStatusOverlay,
          progressBarAudio, tvAudioCurrentTime, tvAudioDuration, tvCardHint, tvCardLabel,
          tvCardNickname, tvLoading, tvMediaStatus, tvMessage, tvSenderName, tvTime,
          tvUploadProgress, tvUploadProgressInternal, tvVideoDuration, tvVideoLabel, tvVideoSize,
          uploadProgressBar, uploadProgressBarInternal, uploadProgressContainer,
          uploadProgressOverlay, videoPlayContainer);
    }
    // Turns the int ID into a readable resource name. Example: if bubbleLayout's lookup returns
    // null, the four lookups before it have succeeded and id equals R.id.bubbleLayout. The break
    // lands here, and getResourceName yields a name such as com.example.dkchat:id/bubbleLayout. If
    // the ID were unknown to the resources, getResourceName would throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing ID is reported; lookups after it never run. A layout lacking several
    // views therefore surfaces them one at a time, each in order of the lookups above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
