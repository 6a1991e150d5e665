/*
 * Binds the four views of the bottom_sheet_call_type layout under its LinearLayout root. inflate
 * builds the layout and hands the root to bind, which looks up each child by id and throws a
 * NullPointerException naming the first id it cannot find.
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

public final class BottomSheetCallTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final LinearLayout layoutVideoCall;

  @NonNull
  public final LinearLayout optionAudioCall;

  @NonNull
  public final TextView tvQuotaInfo;

  /**
   * Private, so every instance comes from bind with all four views already found.
   */
  private BottomSheetCallTypeBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull LinearLayout layoutVideoCall, @NonNull LinearLayout optionAudioCall,
      @NonNull TextView tvQuotaInfo) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.layoutVideoCall = layoutVideoCall;
    this.optionAudioCall = optionAudioCall;
    this.tvQuotaInfo = tvQuotaInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetCallTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetCallTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view, so it returns the layout's own root; attaching to a
    // non-null parent is done by hand just after.
    View root = inflater.inflate(R.layout.bottom_sheet_call_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetCallTypeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Any failed lookup breaks out with id set to the failing id; the lookups run in a fixed
    // order, so with btnCancel and tvQuotaInfo both absent only btnCancel is reported.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.layoutVideoCall;
      LinearLayout layoutVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoCall == null) {
        break missingId;
      }

      id = R.id.optionAudioCall;
      LinearLayout optionAudioCall = ViewBindings.findChildViewById(rootView, id);
      if (optionAudioCall == null) {
        break missingId;
      }

      id = R.id.tvQuotaInfo;
      TextView tvQuotaInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotaInfo == null) {
        break missingId;
      }

      // Reached only when all four views exist; rootView must be a LinearLayout or this cast
      // throws ClassCastException.
      return new BottomSheetCallTypeBinding((LinearLayout) rootView, btnCancel, layoutVideoCall,
          optionAudioCall, tvQuotaInfo);
    }
    // Converts the failing id into its full resource name, in the form package:id/entry, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
