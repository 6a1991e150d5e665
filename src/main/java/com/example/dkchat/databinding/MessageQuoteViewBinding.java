/*
 * Binds the message_quote_view layout: a LinearLayout root with an ImageButton, four ImageViews
 * and two TextViews. The inflate overloads create the tree and hand it to bind. bind resolves the
 * seven children in a fixed order and builds the holder only when all are present; otherwise it
 * throws naming the first missing id. Some ids are snake_case, such as cancel_quote_button,
 * quote_content and quote_sender, while the fields are camelCase, so a field name does not always
 * match its id in the layout.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class MessageQuoteViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as ImageButton, so the layout view with id cancel_quote_button must be an ImageButton or
   * a subclass of it.
   */
  @NonNull
  public final ImageButton cancelQuoteButton;

  @NonNull
  public final ImageView quoteCardAvatar;

  @NonNull
  public final TextView quoteContent;

  @NonNull
  public final ImageView quoteImagePreview;

  @NonNull
  public final TextView quoteSender;

  @NonNull
  public final ImageView quoteTypeIcon;

  @NonNull
  public final ImageView quoteVideoPlayButton;

  private MessageQuoteViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cancelQuoteButton, @NonNull ImageView quoteCardAvatar,
      @NonNull TextView quoteContent, @NonNull ImageView quoteImagePreview,
      @NonNull TextView quoteSender, @NonNull ImageView quoteTypeIcon,
      @NonNull ImageView quoteVideoPlayButton) {
    this.rootView = rootView;
    this.cancelQuoteButton = cancelQuoteButton;
    this.quoteCardAvatar = quoteCardAvatar;
    this.quoteContent = quoteContent;
    this.quoteImagePreview = quoteImagePreview;
    this.quoteSender = quoteSender;
    this.quoteTypeIcon = quoteTypeIcon;
    this.quoteVideoPlayButton = quoteVideoPlayButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageQuoteViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageQuoteViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation; the addView below attaches it only when
    // attachToParent is true, and then a null parent would throw.
    View root = inflater.inflate(R.layout.message_quote_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageQuoteViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so the throw below names exactly the view that
    // came back null. If both quoteImagePreview and quoteVideoPlayButton were absent, only
    // quoteImagePreview would be reported, since it is looked up first.
    missingId: {
      // The id constant is cancel_quote_button; renaming it in the layout requires changing this
      // line, while the field name stays cancelQuoteButton.
      id = R.id.cancel_quote_button;
      ImageButton cancelQuoteButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelQuoteButton == null) {
        break missingId;
      }

      id = R.id.quoteCardAvatar;
      ImageView quoteCardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (quoteCardAvatar == null) {
        break missingId;
      }

      // Backs the quoteContent field; like quote_sender below, the resource id uses underscores.
      id = R.id.quote_content;
      TextView quoteContent = ViewBindings.findChildViewById(rootView, id);
      if (quoteContent == null) {
        break missingId;
      }

      id = R.id.quoteImagePreview;
      ImageView quoteImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (quoteImagePreview == null) {
        break missingId;
      }

      id = R.id.quote_sender;
      TextView quoteSender = ViewBindings.findChildViewById(rootView, id);
      if (quoteSender == null) {
        break missingId;
      }

      id = R.id.quoteTypeIcon;
      ImageView quoteTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (quoteTypeIcon == null) {
        break missingId;
      }

      id = R.id.quoteVideoPlayButton;
      ImageView quoteVideoPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (quoteVideoPlayButton == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the root must be a LinearLayout or the cast
      // throws ClassCastException.
      return new MessageQuoteViewBinding((LinearLayout) rootView, cancelQuoteButton, quoteCardAvatar,
          quoteContent, quoteImagePreview, quoteSender, quoteTypeIcon, quoteVideoPlayButton);
    }
    // Turns the failing numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
