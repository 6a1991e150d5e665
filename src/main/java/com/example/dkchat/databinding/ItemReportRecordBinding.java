/*
 * Binds the item_report_record layout: a LinearLayout root holding a second LinearLayout,
 * imagesContainer, and six TextViews. The inflate overloads create the tree and pass it to bind.
 * bind resolves the seven children in a fixed order and builds the holder only when every one is
 * found; the first missing one ends the lookups and is named in the thrown exception.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemReportRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A child container of the same type as the root; it is a separate view from getRoot(), so code
   * that adds children must use this field and not the root.
   */
  @NonNull
  public final LinearLayout imagesContainer;

  @NonNull
  public final TextView tvCreatedAt;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvHandlerReply;

  @NonNull
  public final TextView tvProcessNote;

  @NonNull
  public final TextView tvReportType;

  @NonNull
  public final TextView tvStatusBadge;

  private ItemReportRecordBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout imagesContainer, @NonNull TextView tvCreatedAt,
      @NonNull TextView tvDescription, @NonNull TextView tvHandlerReply,
      @NonNull TextView tvProcessNote, @NonNull TextView tvReportType,
      @NonNull TextView tvStatusBadge) {
    this.rootView = rootView;
    this.imagesContainer = imagesContainer;
    this.tvCreatedAt = tvCreatedAt;
    this.tvDescription = tvDescription;
    this.tvHandlerReply = tvHandlerReply;
    this.tvProcessNote = tvProcessNote;
    this.tvReportType = tvReportType;
    this.tvStatusBadge = tvStatusBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; the addView below does it only when
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.item_report_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReportRecordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each of the seven lookups, so after any break it names the view that
    // was not found. With tvDescription and tvStatusBadge both absent, the message names
    // tvDescription, because it is looked up third and the search stops there.
    missingId: {
      id = R.id.imagesContainer;
      LinearLayout imagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (imagesContainer == null) {
        break missingId;
      }

      id = R.id.tvCreatedAt;
      TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvCreatedAt == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvHandlerReply;
      TextView tvHandlerReply = ViewBindings.findChildViewById(rootView, id);
      if (tvHandlerReply == null) {
        break missingId;
      }

      id = R.id.tvProcessNote;
      TextView tvProcessNote = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessNote == null) {
        break missingId;
      }

      id = R.id.tvReportType;
      TextView tvReportType = ViewBindings.findChildViewById(rootView, id);
      if (tvReportType == null) {
        break missingId;
      }

      id = R.id.tvStatusBadge;
      TextView tvStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusBadge == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the root must be a LinearLayout or the cast
      // throws ClassCastException.
      return new ItemReportRecordBinding((LinearLayout) rootView, imagesContainer, tvCreatedAt,
          tvDescription, tvHandlerReply, tvProcessNote, tvReportType, tvStatusBadge);
    }
    // getResourceName gives the id's readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
