/*
 * Binds the skeleton_conversation_item layout, a LinearLayout root with five placeholder children.
 * The children are typed as plain View, so any widget with the matching id satisfies them. The
 * inflate overloads build the tree and pass it to bind, which finds the five children in order and
 * throws on the first one that is missing.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class SkeletonConversationItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as View rather than a specific widget, so only View methods are available through
   * this field.
   */
  @NonNull
  public final View skeletonAvatar;

  @NonNull
  public final View skeletonMessage;

  @NonNull
  public final View skeletonName;

  @NonNull
  public final View skeletonTime;

  @NonNull
  public final View skeletonUnread;

  private SkeletonConversationItemBinding(@NonNull LinearLayout rootView,
      @NonNull View skeletonAvatar, @NonNull View skeletonMessage, @NonNull View skeletonName,
      @NonNull View skeletonTime, @NonNull View skeletonUnread) {
    this.rootView = rootView;
    this.skeletonAvatar = skeletonAvatar;
    this.skeletonMessage = skeletonMessage;
    this.skeletonName = skeletonName;
    this.skeletonTime = skeletonTime;
    this.skeletonUnread = skeletonUnread;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SkeletonConversationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkeletonConversationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here and the addView below does the attaching, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.skeleton_conversation_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkeletonConversationItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup so the final throw names the missing child. If
    // skeleton_name and skeleton_unread were both absent, skeleton_name would be reported, because
    // it comes third and the lookups stop there.
    missingId: {
      id = R.id.skeleton_avatar;
      View skeletonAvatar = ViewBindings.findChildViewById(rootView, id);
      if (skeletonAvatar == null) {
        break missingId;
      }

      id = R.id.skeleton_message;
      View skeletonMessage = ViewBindings.findChildViewById(rootView, id);
      if (skeletonMessage == null) {
        break missingId;
      }

      id = R.id.skeleton_name;
      View skeletonName = ViewBindings.findChildViewById(rootView, id);
      if (skeletonName == null) {
        break missingId;
      }

      id = R.id.skeleton_time;
      View skeletonTime = ViewBindings.findChildViewById(rootView, id);
      if (skeletonTime == null) {
        break missingId;
      }

      id = R.id.skeleton_unread;
      View skeletonUnread = ViewBindings.findChildViewById(rootView, id);
      if (skeletonUnread == null) {
        break missingId;
      }

      // All five children were found; the root must be a LinearLayout or this cast throws
      // ClassCastException.
      return new SkeletonConversationItemBinding((LinearLayout) rootView, skeletonAvatar,
          skeletonMessage, skeletonName, skeletonTime, skeletonUnread);
    }
    // Only reached through a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
