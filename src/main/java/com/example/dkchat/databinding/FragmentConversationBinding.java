/*
 * Holds typed references to the views of the conversation screen layout so callers can reach them
 * without repeated id lookups. An instance comes from inflate, which builds the tree from
 * R.layout.fragment_conversation and hands its root to bind, or from bind called directly on an
 * existing tree. bind resolves twenty-one child views by id in a fixed order. It stops at the
 * first absent one and throws a NullPointerException naming it; otherwise it passes all of them,
 * with the root, to the private constructor. The instance keeps no other state, and every field is
 * final and set once.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentConversationBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the passed view to FrameLayout only after
   * all lookups succeed, so a root of another type fails with ClassCastException rather than the
   * missing-view error.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as TextInputEditText. The view under R.id.etSearch must be that class or a subclass, or
   * the typed assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final LinearLayout headerActions;

  @NonNull
  public final TextInputLayout inputConversationSearchLayout;

  @NonNull
  public final ImageView ivAiAvatar;

  @NonNull
  public final ImageView ivBackgroundLogo;

  @NonNull
  public final ImageView ivMarkAllRead;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final ImageView ivOnlineDot;

  @NonNull
  public final ImageView ivSoundToggle;

  @NonNull
  public final ImageView ivUnreadFilter;

  @NonNull
  public final ImageView ivUserAvatar;

  @NonNull
  public final LinearLayout onlineStatusContainer;

  /**
   * Like every public field here, it is non-null once construction returns, because bind never
   * calls the constructor with a null lookup result.
   */
  @NonNull
  public final RecyclerView rvConversations;

  @NonNull
  public final LinearLayout searchBarContainer;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView systemAnnouncementBanner;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvOnlineStatus;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final LinearLayout userHeader;

  private FragmentConversationBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText etSearch, @NonNull LinearLayout headerActions,
      @NonNull TextInputLayout inputConversationSearchLayout, @NonNull ImageView ivAiAvatar,
      @NonNull ImageView ivBackgroundLogo, @NonNull ImageView ivMarkAllRead,
      @NonNull ImageView ivMore, @NonNull ImageView ivOnlineDot, @NonNull ImageView ivSoundToggle,
      @NonNull ImageView ivUnreadFilter, @NonNull ImageView ivUserAvatar,
      @NonNull LinearLayout onlineStatusContainer, @NonNull RecyclerView rvConversations,
      @NonNull LinearLayout searchBarContainer, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView systemAnnouncementBanner, @NonNull TextView tvEmpty,
      @NonNull TextView tvNickname, @NonNull TextView tvOnlineStatus, @NonNull TextView tvSubtitle,
      @NonNull LinearLayout userHeader) {
    // Plain assignments with no validation or copying; the fields point at the same view objects
    // that live in the inflated tree.
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.headerActions = headerActions;
    this.inputConversationSearchLayout = inputConversationSearchLayout;
    this.ivAiAvatar = ivAiAvatar;
    this.ivBackgroundLogo = ivBackgroundLogo;
    this.ivMarkAllRead = ivMarkAllRead;
    this.ivMore = ivMore;
    this.ivOnlineDot = ivOnlineDot;
    this.ivSoundToggle = ivSoundToggle;
    this.ivUnreadFilter = ivUnreadFilter;
    this.ivUserAvatar = ivUserAvatar;
    this.onlineStatusContainer = onlineStatusContainer;
    this.rvConversations = rvConversations;
    this.searchBarContainer = searchBarContainer;
    this.swipeRefresh = swipeRefresh;
    this.systemAnnouncementBanner = systemAnnouncementBanner;
    this.tvEmpty = tvEmpty;
    this.tvNickname = tvNickname;
    this.tvOnlineStatus = tvOnlineStatus;
    this.tvSubtitle = tvSubtitle;
    this.userHeader = userHeader;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers can use it as a FrameLayout
   * without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout_ attributes on the XML root are not resolved against
   * any container; the three-argument form should be used when a parent exists.
   */
  @NonNull
  public static FragmentConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view below keeps root pointing at the layout's own top view.
    // With true, the inflater would return the parent instead, and bind would search and cast the
    // wrong tree.
    View root = inflater.inflate(R.layout.fragment_conversation, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null whenever attachToParent is true, or this call throws
      // a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree already built from this layout. Lookups search rootView's descendants by id.
   */
  @NonNull
  public static FragmentConversationBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view, with id holding the missing view's id.
    int id;
    // The order of the lookups below decides which id is reported when several are absent. For
    // example, with etSearch present but both headerActions and ivMore missing, the block is left
    // at headerActions, and only that name reaches the message.
    missingId: {
      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.headerActions;
      LinearLayout headerActions = ViewBindings.findChildViewById(rootView, id);
      if (headerActions == null) {
        break missingId;
      }

      id = R.id.inputConversationSearchLayout;
      TextInputLayout inputConversationSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputConversationSearchLayout == null) {
        break missingId;
      }

      id = R.id.ivAiAvatar;
      ImageView ivAiAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAiAvatar == null) {
        break missingId;
      }

      id = R.id.ivBackgroundLogo;
      ImageView ivBackgroundLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivBackgroundLogo == null) {
        break missingId;
      }

      id = R.id.ivMarkAllRead;
      ImageView ivMarkAllRead = ViewBindings.findChildViewById(rootView, id);
      if (ivMarkAllRead == null) {
        break missingId;
      }

      id = R.id.ivMore;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ivOnlineDot;
      ImageView ivOnlineDot = ViewBindings.findChildViewById(rootView, id);
      if (ivOnlineDot == null) {
        break missingId;
      }

      id = R.id.ivSoundToggle;
      ImageView ivSoundToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivSoundToggle == null) {
        break missingId;
      }

      id = R.id.ivUnreadFilter;
      ImageView ivUnreadFilter = ViewBindings.findChildViewById(rootView, id);
      if (ivUnreadFilter == null) {
        break missingId;
      }

      id = R.id.ivUserAvatar;
      ImageView ivUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivUserAvatar == null) {
        break missingId;
      }

      id = R.id.onlineStatusContainer;
      LinearLayout onlineStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (onlineStatusContainer == null) {
        break missingId;
      }

      id = R.id.rvConversations;
      RecyclerView rvConversations = ViewBindings.findChildViewById(rootView, id);
      if (rvConversations == null) {
        break missingId;
      }

      id = R.id.searchBarContainer;
      LinearLayout searchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBarContainer == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.systemAnnouncementBanner;
      TextView systemAnnouncementBanner = ViewBindings.findChildViewById(rootView, id);
      if (systemAnnouncementBanner == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvOnlineStatus;
      TextView tvOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.userHeader;
      LinearLayout userHeader = ViewBindings.findChildViewById(rootView, id);
      if (userHeader == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups returned a view.
      return new FragmentConversationBinding((FrameLayout) rootView, etSearch, headerActions,
          inputConversationSearchLayout, ivAiAvatar, ivBackgroundLogo, ivMarkAllRead, ivMore,
          ivOnlineDot, ivSoundToggle, ivUnreadFilter, ivUserAvatar, onlineStatusContainer,
          rvConversations, searchBarContainer, swipeRefresh, systemAnnouncementBanner, tvEmpty,
          tvNickname, tvOnlineStatus, tvSubtitle, userHeader);
    }
    // Turns the numeric id into its full resource name, of the form package:id/entry, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block; it signals a view tree that does not
    // match this layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
