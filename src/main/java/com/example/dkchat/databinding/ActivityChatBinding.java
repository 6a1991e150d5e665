/*
 * Gives typed, non-null references to every view in the activity_chat layout, so callers use
 * fields instead of repeated id lookups. Control enters through either inflate overload, which
 * builds the view tree and may add it to a parent, then hands the root to bind. bind finds each
 * child by id, passes the emoji panel and quote subtrees to their own binding classes, and builds
 * the object only once every lookup has succeeded. All fields are final and set once in the
 * private constructor, so a fresh view tree needs a new inflate or bind call. getRoot returns the
 * outer FrameLayout that holds the whole screen.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.example.dkchat.ui.WaveformView;
import com.google.android.material.button.MaterialButton;

/**
 * Implements ViewBinding so code that only knows the interface can still reach the root through
 * getRoot. The constructor is private, so instances come only from the static inflate and bind
 * factories.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * The outer view of the layout, kept private and exposed through getRoot. The rootLayout field
   * holds the same object under a public name.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView announcementBanner;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnCancelSend;

  @NonNull
  public final TextView btnOtherMessages;

  @NonNull
  public final TextView btnQuickReply;

  @NonNull
  public final Button btnReleaseToSend;

  @NonNull
  public final MaterialButton btnSelectToHere;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final LinearLayout buttonCall;

  @NonNull
  public final ImageButton buttonEmoji;

  @NonNull
  public final LinearLayout buttonFile;

  @NonNull
  public final LinearLayout buttonGallery;

  @NonNull
  public final Button buttonHoldToTalk;

  @NonNull
  public final LinearLayout buttonLocation;

  @NonNull
  public final ImageButton buttonMicrophone;

  @NonNull
  public final ImageButton buttonMore;

  @NonNull
  public final LinearLayout buttonPhoto;

  @NonNull
  public final Button buttonSend;

  @NonNull
  public final ImageView chatBackgroundImage;

  @NonNull
  public final RelativeLayout chatContentContainer;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final EditText editTextMessage;

  /**
   * A nested binding rather than a raw view: the panel's own children are resolved by
   * EmojiPanelBinding.bind while this binding is built.
   */
  @NonNull
  public final EmojiPanelBinding emojiPanel;

  @NonNull
  public final MaterialButton fabScrollToBottom;

  @NonNull
  public final ImageView floatingBall;

  @NonNull
  public final ImageView ivMuteIcon;

  @NonNull
  public final LinearLayout layoutInput;

  @NonNull
  public final LinearLayout layoutInputContainer;

  @NonNull
  public final LinearLayout layoutVideoCall;

  @NonNull
  public final LinearLayout leftHeaderCluster;

  @NonNull
  public final ProgressBar progressBarLoading;

  /**
   * A nested binding for the quote area, built by MessageQuoteViewBinding.bind from the view found
   * under the quoteView id.
   */
  @NonNull
  public final MessageQuoteViewBinding quoteView;

  @NonNull
  public final TextView recordCountdownText;

  @NonNull
  public final FrameLayout recordOverlay;

  @NonNull
  public final LinearLayout recordOverlayBottomArea;

  @NonNull
  public final LinearLayout recordOverlayCancelArea;

  @NonNull
  public final LinearLayout recordStatusContainer;

  /**
   * Typed as the app's WaveformView, so the layout must declare that class for this id. The cast
   * made during lookup fails on any other view type.
   */
  @NonNull
  public final WaveformView recordStatusIcon;

  @NonNull
  public final TextView recordStatusText;

  @NonNull
  public final RecyclerView recyclerViewMessages;

  @NonNull
  public final TextView riskBanner;

  /**
   * The same object as rootView. It is taken by casting the root itself, not by a child lookup, so
   * it exists whenever binding succeeds.
   */
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Receives only views that bind has already checked for null, and stores them without further
   * checks. Being private, it cannot be used to create a partly filled binding.
   */
  private ActivityChatBinding(@NonNull FrameLayout rootView, @NonNull TextView announcementBanner,
      @NonNull ImageButton btnBack, @NonNull Button btnCancelSend,
      @NonNull TextView btnOtherMessages, @NonNull TextView btnQuickReply,
      @NonNull Button btnReleaseToSend, @NonNull MaterialButton btnSelectToHere,
      @NonNull ImageButton btnSettings, @NonNull LinearLayout buttonCall,
      @NonNull ImageButton buttonEmoji, @NonNull LinearLayout buttonFile,
      @NonNull LinearLayout buttonGallery, @NonNull Button buttonHoldToTalk,
      @NonNull LinearLayout buttonLocation, @NonNull ImageButton buttonMicrophone,
      @NonNull ImageButton buttonMore, @NonNull LinearLayout buttonPhoto,
      @NonNull Button buttonSend, @NonNull ImageView chatBackgroundImage,
      @NonNull RelativeLayout chatContentContainer, @NonNull LinearLayout contentContainer,
      @NonNull EditText editTextMessage, @NonNull EmojiPanelBinding emojiPanel,
      @NonNull MaterialButton fabScrollToBottom, @NonNull ImageView floatingBall,
      @NonNull ImageView ivMuteIcon, @NonNull LinearLayout layoutInput,
      @NonNull LinearLayout layoutInputContainer, @NonNull LinearLayout layoutVideoCall,
      @NonNull LinearLayout leftHeaderCluster, @NonNull ProgressBar progressBarLoading,
      @NonNull MessageQuoteViewBinding quoteView, @NonNull TextView recordCountdownText,
      @NonNull FrameLayout recordOverlay, @NonNull LinearLayout recordOverlayBottomArea,
      @NonNull LinearLayout recordOverlayCancelArea, @NonNull LinearLayout recordStatusContainer,
      @NonNull WaveformView recordStatusIcon, @NonNull TextView recordStatusText,
      @NonNull RecyclerView recyclerViewMessages, @NonNull TextView riskBanner,
      @NonNull FrameLayout rootLayout, @NonNull LinearLayout titleContainer,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.announcementBanner = announcementBanner;
    this.btnBack = btnBack;
    this.btnCancelSend = btnCancelSend;
    this.btnOtherMessages = btnOtherMessages;
    this.btnQuickReply = btnQuickReply;
    this.btnReleaseToSend = btnReleaseToSend;
    this.btnSelectToHere = btnSelectToHere;
    this.btnSettings = btnSettings;
    this.buttonCall = buttonCall;
    this.buttonEmoji = buttonEmoji;
    this.buttonFile = buttonFile;
    this.buttonGallery = buttonGallery;
    this.buttonHoldToTalk = buttonHoldToTalk;
    this.buttonLocation = buttonLocation;
    this.buttonMicrophone = buttonMicrophone;
    this.buttonMore = buttonMore;
    this.buttonPhoto = buttonPhoto;
    this.buttonSend = buttonSend;
    this.chatBackgroundImage = chatBackgroundImage;
    this.chatContentContainer = chatContentContainer;
    this.contentContainer = contentContainer;
    this.editTextMessage = editTextMessage;
    this.emojiPanel = emojiPanel;
    this.fabScrollToBottom = fabScrollToBottom;
    this.floatingBall = floatingBall;
    this.ivMuteIcon = ivMuteIcon;
    this.layoutInput = layoutInput;
    this.layoutInputContainer = layoutInputContainer;
    this.layoutVideoCall = layoutVideoCall;
    this.leftHeaderCluster = leftHeaderCluster;
    this.progressBarLoading = progressBarLoading;
    this.quoteView = quoteView;
    this.recordCountdownText = recordCountdownText;
    this.recordOverlay = recordOverlay;
    this.recordOverlayBottomArea = recordOverlayBottomArea;
    this.recordOverlayCancelArea = recordOverlayCancelArea;
    this.recordStatusContainer = recordStatusContainer;
    this.recordStatusIcon = recordStatusIcon;
    this.recordStatusText = recordStatusText;
    this.recyclerViewMessages = recyclerViewMessages;
    this.riskBanner = riskBanner;
    this.rootLayout = rootLayout;
    this.titleContainer = titleContainer;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the object bind cast to FrameLayout, so the layout's top element must be a
    // FrameLayout for binding to succeed at all.
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching. The caller must place the returned root in a
    // hierarchy, for example as the activity content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching is wanted, so inflate returns the layout's own root rather
    // than the parent. A non-null parent still supplies layout params for the root, and attaching
    // is done by hand just below.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      // parent is marked @Nullable but is dereferenced here. Calling with attachToParent true and
      // a null parent therefore throws NullPointerException before any binding happens.
      parent.addView(root);
    }
    // bind runs after the root has been attached. If a required view is missing, the exception
    // comes with the root already added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing ends the block and its id is reported.
    int id;
    // The labelled block lets any failed check skip the constructor call and fall through to the
    // error path after it. Because id is assigned before each lookup, it always holds the id that
    // failed.
    missingId: {
      id = R.id.announcementBanner;
      // findChildViewById searches the root's descendants for the id. The result is assigned to a
      // typed local, so a view of the wrong class under this id throws ClassCastException rather
      // than taking the missing-view path.
      TextView announcementBanner = ViewBindings.findChildViewById(rootView, id);
      if (announcementBanner == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCancelSend;
      Button btnCancelSend = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSend == null) {
        break missingId;
      }

      id = R.id.btnOtherMessages;
      TextView btnOtherMessages = ViewBindings.findChildViewById(rootView, id);
      if (btnOtherMessages == null) {
        break missingId;
      }

      id = R.id.btnQuickReply;
      TextView btnQuickReply = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickReply == null) {
        break missingId;
      }

      id = R.id.btnReleaseToSend;
      Button btnReleaseToSend = ViewBindings.findChildViewById(rootView, id);
      if (btnReleaseToSend == null) {
        break missingId;
      }

      id = R.id.btnSelectToHere;
      MaterialButton btnSelectToHere = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectToHere == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.buttonCall;
      LinearLayout buttonCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonCall == null) {
        break missingId;
      }

      id = R.id.buttonEmoji;
      ImageButton buttonEmoji = ViewBindings.findChildViewById(rootView, id);
      if (buttonEmoji == null) {
        break missingId;
      }

      id = R.id.buttonFile;
      LinearLayout buttonFile = ViewBindings.findChildViewById(rootView, id);
      if (buttonFile == null) {
        break missingId;
      }

      id = R.id.buttonGallery;
      LinearLayout buttonGallery = ViewBindings.findChildViewById(rootView, id);
      if (buttonGallery == null) {
        break missingId;
      }

      id = R.id.buttonHoldToTalk;
      Button buttonHoldToTalk = ViewBindings.findChildViewById(rootView, id);
      if (buttonHoldToTalk == null) {
        break missingId;
      }

      id = R.id.buttonLocation;
      LinearLayout buttonLocation = ViewBindings.findChildViewById(rootView, id);
      if (buttonLocation == null) {
        break missingId;
      }

      id = R.id.buttonMicrophone;
      ImageButton buttonMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (buttonMicrophone == null) {
        break missingId;
      }

      id = R.id.buttonMore;
      ImageButton buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
        break missingId;
      }

      id = R.id.buttonPhoto;
      LinearLayout buttonPhoto = ViewBindings.findChildViewById(rootView, id);
      if (buttonPhoto == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      Button buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.chatBackgroundImage;
      ImageView chatBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (chatBackgroundImage == null) {
        break missingId;
      }

      id = R.id.chatContentContainer;
      RelativeLayout chatContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatContentContainer == null) {
        break missingId;
      }

      // The resource id is content_container while the field is contentContainer: field names are
      // the camelCase form of the XML id. Renaming the id in the layout renames the field that
      // callers use.
      id = R.id.content_container;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.editTextMessage;
      EditText editTextMessage = ViewBindings.findChildViewById(rootView, id);
      if (editTextMessage == null) {
        break missingId;
      }

      id = R.id.emojiPanel;
      // Looked up as a plain View because it is the root of an included layout whose children
      // belong to a separate binding class.
      View emojiPanel = ViewBindings.findChildViewById(rootView, id);
      if (emojiPanel == null) {
        break missingId;
      }
      // Hands the subtree to EmojiPanelBinding.bind. Any exception that call throws propagates out
      // of this method unchanged, and no chat binding is returned.
      EmojiPanelBinding binding_emojiPanel = EmojiPanelBinding.bind(emojiPanel);

      id = R.id.fabScrollToBottom;
      MaterialButton fabScrollToBottom = ViewBindings.findChildViewById(rootView, id);
      if (fabScrollToBottom == null) {
        break missingId;
      }

      id = R.id.floatingBall;
      ImageView floatingBall = ViewBindings.findChildViewById(rootView, id);
      if (floatingBall == null) {
        break missingId;
      }

      id = R.id.ivMuteIcon;
      ImageView ivMuteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMuteIcon == null) {
        break missingId;
      }

      id = R.id.layoutInput;
      LinearLayout layoutInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutInput == null) {
        break missingId;
      }

      id = R.id.layoutInputContainer;
      LinearLayout layoutInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutInputContainer == null) {
        break missingId;
      }

      id = R.id.layoutVideoCall;
      LinearLayout layoutVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoCall == null) {
        break missingId;
      }

      id = R.id.leftHeaderCluster;
      LinearLayout leftHeaderCluster = ViewBindings.findChildViewById(rootView, id);
      if (leftHeaderCluster == null) {
        break missingId;
      }

      id = R.id.progressBarLoading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.quoteView;
      View quoteView = ViewBindings.findChildViewById(rootView, id);
      if (quoteView == null) {
        break missingId;
      }
      // As with the emoji panel, the quote subtree is bound by its own class, and anything it
      // throws leaves this method without a result.
      MessageQuoteViewBinding binding_quoteView = MessageQuoteViewBinding.bind(quoteView);

      id = R.id.recordCountdownText;
      TextView recordCountdownText = ViewBindings.findChildViewById(rootView, id);
      if (recordCountdownText == null) {
        break missingId;
      }

      id = R.id.recordOverlay;
      FrameLayout recordOverlay = ViewBindings.findChildViewById(rootView, id);
      if (recordOverlay == null) {
        break missingId;
      }

      id = R.id.recordOverlayBottomArea;
      LinearLayout recordOverlayBottomArea = ViewBindings.findChildViewById(rootView, id);
      if (recordOverlayBottomArea == null) {
        break missingId;
      }

      id = R.id.recordOverlayCancelArea;
      LinearLayout recordOverlayCancelArea = ViewBindings.findChildViewById(rootView, id);
      if (recordOverlayCancelArea == null) {
        break missingId;
      }

      id = R.id.recordStatusContainer;
      LinearLayout recordStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (recordStatusContainer == null) {
        break missingId;
      }

      id = R.id.recordStatusIcon;
      WaveformView recordStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordStatusIcon == null) {
        break missingId;
      }

      id = R.id.recordStatusText;
      TextView recordStatusText = ViewBindings.findChildViewById(rootView, id);
      if (recordStatusText == null) {
        break missingId;
      }

      id = R.id.recyclerViewMessages;
      RecyclerView recyclerViewMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewMessages == null) {
        break missingId;
      }

      id = R.id.riskBanner;
      TextView riskBanner = ViewBindings.findChildViewById(rootView, id);
      if (riskBanner == null) {
        break missingId;
      }

      // Nothing is looked up here, so id is not updated and this step cannot reach the
      // missing-view path. A root that is not a FrameLayout throws ClassCastException at this
      // cast.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.titleContainer;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The root is cast again and passed both
      // as rootView and as rootLayout, so the two fields always refer to the same view.
      return new ActivityChatBinding((FrameLayout) rootView, announcementBanner, btnBack,
          btnCancelSend, btnOtherMessages, btnQuickReply, btnReleaseToSend, btnSelectToHere,
          btnSettings, buttonCall, buttonEmoji, buttonFile, buttonGallery, buttonHoldToTalk,
          buttonLocation, buttonMicrophone, buttonMore, buttonPhoto, buttonSend,
          chatBackgroundImage, chatContentContainer, contentContainer, editTextMessage,
          binding_emojiPanel, fabScrollToBottom, floatingBall, ivMuteIcon, layoutInput,
          layoutInputContainer, layoutVideoCall, leftHeaderCluster, progressBarLoading,
          binding_quoteView, recordCountdownText, recordOverlay, recordOverlayBottomArea,
          recordOverlayCancelArea, recordStatusContainer, recordStatusIcon, recordStatusText,
          recyclerViewMessages, riskBanner, rootLayout, titleContainer, tvSubtitle, tvTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form, so the message names the id as written in the layout rather than as
    // a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers of bind and inflate can rely on the @NonNull
    // result and on every field being present.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
