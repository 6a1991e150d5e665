/*
 * Binds the item_ai_chat_message layout, whose ConstraintLayout root holds two message containers,
 * three action image views, a Guideline, a FlexboxLayout and further LinearLayouts. The two
 * inflate methods inflate without attaching and hand the view to bind. bind resolves the eleven
 * children in order and throws on the first missing one, so an instance exists only when every
 * field is non-null.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.flexbox.FlexboxLayout;

public final class ItemAiChatMessageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnAiCopy;

  @NonNull
  public final ImageView btnAiDelete;

  @NonNull
  public final ImageView btnAiSpeak;

  @NonNull
  public final LinearLayout containerAi;

  @NonNull
  public final LinearLayout containerUser;

  /**
   * A ConstraintLayout Guideline is itself a View, which is why findChildViewById can return it
   * like any other child; holding it lets a caller move the guide, for example with
   * setGuidelinePercent.
   */
  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final LinearLayout layoutAiActions;

  /**
   * FlexboxLayout comes from the separate flexbox library, so compiling this class needs that
   * library as a dependency.
   */
  @NonNull
  public final FlexboxLayout layoutAiQuickQuestions;

  @NonNull
  public final LinearLayout layoutAiTtsLoading;

  @NonNull
  public final TextView tvAiMessage;

  @NonNull
  public final TextView tvUserMessage;

  /**
   * Takes the children in the same order in which bind finds them. Several parameters share a
   * type, so swapping, say, containerAi and containerUser would still compile but bind the wrong
   * views.
   */
  private ItemAiChatMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnAiCopy, @NonNull ImageView btnAiDelete, @NonNull ImageView btnAiSpeak,
      @NonNull LinearLayout containerAi, @NonNull LinearLayout containerUser,
      @NonNull Guideline guidelineRight, @NonNull LinearLayout layoutAiActions,
      @NonNull FlexboxLayout layoutAiQuickQuestions, @NonNull LinearLayout layoutAiTtsLoading,
      @NonNull TextView tvAiMessage, @NonNull TextView tvUserMessage) {
    this.rootView = rootView;
    this.btnAiCopy = btnAiCopy;
    this.btnAiDelete = btnAiDelete;
    this.btnAiSpeak = btnAiSpeak;
    this.containerAi = containerAi;
    this.containerUser = containerUser;
    this.guidelineRight = guidelineRight;
    this.layoutAiActions = layoutAiActions;
    this.layoutAiQuickQuestions = layoutAiQuickQuestions;
    this.layoutAiTtsLoading = layoutAiTtsLoading;
    this.tvAiMessage = tvAiMessage;
    this.tvUserMessage = tvUserMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so root stays the inflated
    // ConstraintLayout that bind casts; passing true would make inflate return the parent instead.
    View root = inflater.inflate(R.layout.item_ai_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiChatMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is written before every lookup so that after a break it identifies the failed one.
    // Example: with layoutAiTtsLoading absent, eight lookups succeed, id holds
    // R.id.layoutAiTtsLoading, and tvAiMessage and tvUserMessage are never searched.
    missingId: {
      id = R.id.btnAiCopy;
      ImageView btnAiCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnAiCopy == null) {
        break missingId;
      }

      id = R.id.btnAiDelete;
      ImageView btnAiDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnAiDelete == null) {
        break missingId;
      }

      id = R.id.btnAiSpeak;
      ImageView btnAiSpeak = ViewBindings.findChildViewById(rootView, id);
      if (btnAiSpeak == null) {
        break missingId;
      }

      id = R.id.containerAi;
      LinearLayout containerAi = ViewBindings.findChildViewById(rootView, id);
      if (containerAi == null) {
        break missingId;
      }

      id = R.id.containerUser;
      LinearLayout containerUser = ViewBindings.findChildViewById(rootView, id);
      if (containerUser == null) {
        break missingId;
      }

      id = R.id.guidelineRight;
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineRight == null) {
        break missingId;
      }

      id = R.id.layoutAiActions;
      LinearLayout layoutAiActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiActions == null) {
        break missingId;
      }

      id = R.id.layoutAiQuickQuestions;
      // As with every lookup here, the declared type sets the cast, so a view with this id that is
      // not a FlexboxLayout throws ClassCastException instead of reaching the missing-view branch.
      FlexboxLayout layoutAiQuickQuestions = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiQuickQuestions == null) {
        break missingId;
      }

      id = R.id.layoutAiTtsLoading;
      LinearLayout layoutAiTtsLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutAiTtsLoading == null) {
        break missingId;
      }

      id = R.id.tvAiMessage;
      TextView tvAiMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvAiMessage == null) {
        break missingId;
      }

      id = R.id.tvUserMessage;
      TextView tvUserMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUserMessage == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all eleven lookups pass.
      return new ItemAiChatMessageBinding((ConstraintLayout) rootView, btnAiCopy, btnAiDelete,
          btnAiSpeak, containerAi, containerUser, guidelineRight, layoutAiActions,
          layoutAiQuickQuestions, layoutAiTtsLoading, tvAiMessage, tvUserMessage);
    }
    // Turns the id left by the break into its full resource name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
