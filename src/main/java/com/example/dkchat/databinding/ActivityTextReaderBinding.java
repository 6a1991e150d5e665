/*
 * Holds typed references to the views of the activity_text_reader layout so callers reach them
 * without repeated id lookups. A binding is made either by inflate, which builds the layout and
 * hands its root to bind, or by calling bind on a root that already exists. bind looks up 28 child
 * views by id in a fixed order. Only when every one is found does it pass them, with the
 * RelativeLayout root, to the private constructor; the first absent id ends the search with a
 * NullPointerException that names it. Every field is final and set once, so a binding stays tied
 * to the one view tree it came from.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * Instances come only from bind, because the constructor is private; both inflate overloads end in
 * bind.
 */
public final class ActivityTextReaderBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout because bind casts the view it receives to that class, so a root of
   * any other class fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public view field holds the descendant found under the R.id entry of the same name; none
   * can be null, because bind stops before construction when a lookup fails.
   */
  @NonNull
  public final LinearLayout audioContainer;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnLocateMessage;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final LinearLayout cardContainerReader;

  @NonNull
  public final View cardDividerReader;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final ImageView ivAudioIcon;

  @NonNull
  public final ImageView ivCardAvatarReader;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final ImageView ivVideoThumbnail;

  @NonNull
  public final View mergeDividerReader;

  @NonNull
  public final LinearLayout mergeItemsContainerReader;

  /**
   * Only the reference is held here; nothing in this class attaches a player to this view.
   */
  @NonNull
  public final PlayerView playerView;

  /**
   * Held as found; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView rvMergeItemsReader;

  /**
   * Held as found; no listener, max or progress is set here, so the values come from the layout.
   */
  @NonNull
  public final SeekBar seekBarAudio;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView tvAudioDuration;

  @NonNull
  public final TextView tvCardHintReader;

  @NonNull
  public final TextView tvCardLabelReader;

  @NonNull
  public final TextView tvCardNicknameReader;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTotalTime;

  @NonNull
  public final FrameLayout videoContainer;

  /**
   * Called only from bind after all lookups succeed; arguments are positional, so two of the same
   * type passed in swapped order would still compile but fill the wrong fields.
   */
  private ActivityTextReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout audioContainer, @NonNull ImageView btnBack,
      @NonNull Button btnLocateMessage, @NonNull ImageButton btnPlayPause,
      @NonNull LinearLayout cardContainerReader, @NonNull View cardDividerReader,
      @NonNull ScrollView contentScroll, @NonNull LinearLayout headerLayout,
      @NonNull ImageView ivAudioIcon, @NonNull ImageView ivCardAvatarReader,
      @NonNull ImageView ivImage, @NonNull ImageView ivVideoThumbnail,
      @NonNull View mergeDividerReader, @NonNull LinearLayout mergeItemsContainerReader,
      @NonNull PlayerView playerView, @NonNull RecyclerView rvMergeItemsReader,
      @NonNull SeekBar seekBarAudio, @NonNull LinearLayout titleContainer,
      @NonNull TextView tvAudioDuration, @NonNull TextView tvCardHintReader,
      @NonNull TextView tvCardLabelReader, @NonNull TextView tvCardNicknameReader,
      @NonNull TextView tvContent, @NonNull TextView tvCurrentTime, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull TextView tvTotalTime,
      @NonNull FrameLayout videoContainer) {
    this.rootView = rootView;
    this.audioContainer = audioContainer;
    this.btnBack = btnBack;
    this.btnLocateMessage = btnLocateMessage;
    this.btnPlayPause = btnPlayPause;
    this.cardContainerReader = cardContainerReader;
    this.cardDividerReader = cardDividerReader;
    this.contentScroll = contentScroll;
    this.headerLayout = headerLayout;
    this.ivAudioIcon = ivAudioIcon;
    this.ivCardAvatarReader = ivCardAvatarReader;
    this.ivImage = ivImage;
    this.ivVideoThumbnail = ivVideoThumbnail;
    this.mergeDividerReader = mergeDividerReader;
    this.mergeItemsContainerReader = mergeItemsContainerReader;
    this.playerView = playerView;
    this.rvMergeItemsReader = rvMergeItemsReader;
    this.seekBarAudio = seekBarAudio;
    this.titleContainer = titleContainer;
    this.tvAudioDuration = tvAudioDuration;
    this.tvCardHintReader = tvCardHintReader;
    this.tvCardLabelReader = tvCardLabelReader;
    this.tvCardNicknameReader = tvCardNicknameReader;
    this.tvContent = tvContent;
    this.tvCurrentTime = tvCurrentTime;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvTotalTime = tvTotalTime;
    this.videoContainer = videoContainer;
  }

  /**
   * Returns the same view bind received, narrowed to RelativeLayout, so callers get the exact tree
   * the fields belong to.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent layout params and is attached nowhere, so the caller
   * must place it itself.
   */
  @NonNull
  public static ActivityTextReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to build layout params for the root; attaching is done by hand below.
   */
  @NonNull
  public static ActivityTextReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent, which
    // is the view bind needs to search and cast.
    View root = inflater.inflate(R.layout.activity_text_reader, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so when an id is absent the exception is thrown even though the
    // root may already sit inside parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds these ids, not only one produced by inflate.
   */
  @NonNull
  public static ActivityTextReaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that
    // failed, so the single throw after the block serves all 28 checks.
    missingId: {
      // Because the lookups run in this fixed order, only the first absent view is reported; with
      // btnBack and tvTitle both absent, the message names btnBack and tvTitle is never checked.
      id = R.id.audioContainer;
      // findChildViewById returns null when nothing matches, and the result is cast to the
      // declared type here, so a view of another class under this id throws ClassCastException on
      // this line.
      LinearLayout audioContainer = ViewBindings.findChildViewById(rootView, id);
      if (audioContainer == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLocateMessage;
      Button btnLocateMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnLocateMessage == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.cardContainerReader;
      LinearLayout cardContainerReader = ViewBindings.findChildViewById(rootView, id);
      if (cardContainerReader == null) {
        break missingId;
      }

      id = R.id.cardDividerReader;
      View cardDividerReader = ViewBindings.findChildViewById(rootView, id);
      if (cardDividerReader == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.ivAudioIcon;
      ImageView ivAudioIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioIcon == null) {
        break missingId;
      }

      id = R.id.ivCardAvatarReader;
      ImageView ivCardAvatarReader = ViewBindings.findChildViewById(rootView, id);
      if (ivCardAvatarReader == null) {
        break missingId;
      }

      id = R.id.ivImage;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.ivVideoThumbnail;
      ImageView ivVideoThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoThumbnail == null) {
        break missingId;
      }

      id = R.id.mergeDividerReader;
      View mergeDividerReader = ViewBindings.findChildViewById(rootView, id);
      if (mergeDividerReader == null) {
        break missingId;
      }

      id = R.id.mergeItemsContainerReader;
      LinearLayout mergeItemsContainerReader = ViewBindings.findChildViewById(rootView, id);
      if (mergeItemsContainerReader == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.rvMergeItemsReader;
      RecyclerView rvMergeItemsReader = ViewBindings.findChildViewById(rootView, id);
      if (rvMergeItemsReader == null) {
        break missingId;
      }

      id = R.id.seekBarAudio;
      SeekBar seekBarAudio = ViewBindings.findChildViewById(rootView, id);
      if (seekBarAudio == null) {
        break missingId;
      }

      id = R.id.titleContainer;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.tvAudioDuration;
      TextView tvAudioDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioDuration == null) {
        break missingId;
      }

      id = R.id.tvCardHintReader;
      TextView tvCardHintReader = ViewBindings.findChildViewById(rootView, id);
      if (tvCardHintReader == null) {
        break missingId;
      }

      id = R.id.tvCardLabelReader;
      TextView tvCardLabelReader = ViewBindings.findChildViewById(rootView, id);
      if (tvCardLabelReader == null) {
        break missingId;
      }

      id = R.id.tvCardNicknameReader;
      TextView tvCardNicknameReader = ViewBindings.findChildViewById(rootView, id);
      if (tvCardNicknameReader == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      // Reached only when all 28 lookups found a view; the RelativeLayout cast is where a root of
      // another class fails.
      return new ActivityTextReaderBinding((RelativeLayout) rootView, audioContainer, btnBack,
          btnLocateMessage, btnPlayPause, cardContainerReader, cardDividerReader, contentScroll,
          headerLayout, ivAudioIcon, ivCardAvatarReader, ivImage, ivVideoThumbnail,
          mergeDividerReader, mergeItemsContainerReader, playerView, rvMergeItemsReader,
          seekBarAudio, titleContainer, tvAudioDuration, tvCardHintReader, tvCardLabelReader,
          tvCardNicknameReader, tvContent, tvCurrentTime, tvTime, tvTitle, tvTotalTime,
          videoContainer);
    }
    // Turns the numeric id back into its full name, in the form package:id/entry, so a missing
    // tvTitle is reported as ...:id/tvTitle rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller ever holds a binding with an absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
