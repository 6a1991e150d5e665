/*
 * Gives typed access to the activity_storage layout: a StoragePieChartView, a back ImageView and
 * eleven TextViews under a LinearLayout root. The inflate overloads inflate the layout and
 * delegate to bind, so every path to an instance goes through the same null checks. bind resolves
 * the twelve children in a fixed order and returns an instance only when all are present;
 * otherwise it throws NullPointerException with the resource name of the first missing one. Every
 * field is final and is set once in the private constructor.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.example.dkchat.ui.view.StoragePieChartView;

public final class ActivityStorageBinding implements ViewBinding {
  /**
   * Unlike a ConstraintLayout root, this root is a LinearLayout. getRoot returns that type, and
   * bind casts to it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView, so the layout must give this id a TextView or a subclass of it, or
   * bind fails at the lookup with ClassCastException.
   */
  @NonNull
  public final TextView btnClearMedia;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final StoragePieChartView storageChart;

  @NonNull
  public final TextView tvAppUsedPercent;

  @NonNull
  public final TextView tvAppUsedSize;

  @NonNull
  public final TextView tvLegendAppUsed;

  @NonNull
  public final TextView tvLegendAvailable;

  @NonNull
  public final TextView tvLegendPhoneUsed;

  @NonNull
  public final TextView tvMediaSize;

  @NonNull
  public final TextView tvMediaTitle;

  @NonNull
  public final TextView tvOpenIMSize;

  @NonNull
  public final TextView tvOpenIMTitle;

  /**
   * Private; bind is the only caller, and it passes each view only after its own null check.
   */
  private ActivityStorageBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClearMedia,
      @NonNull ImageView ivBack, @NonNull StoragePieChartView storageChart,
      @NonNull TextView tvAppUsedPercent, @NonNull TextView tvAppUsedSize,
      @NonNull TextView tvLegendAppUsed, @NonNull TextView tvLegendAvailable,
      @NonNull TextView tvLegendPhoneUsed, @NonNull TextView tvMediaSize,
      @NonNull TextView tvMediaTitle, @NonNull TextView tvOpenIMSize,
      @NonNull TextView tvOpenIMTitle) {
    this.rootView = rootView;
    this.btnClearMedia = btnClearMedia;
    this.ivBack = ivBack;
    this.storageChart = storageChart;
    this.tvAppUsedPercent = tvAppUsedPercent;
    this.tvAppUsedSize = tvAppUsedSize;
    this.tvLegendAppUsed = tvLegendAppUsed;
    this.tvLegendAvailable = tvLegendAvailable;
    this.tvLegendPhoneUsed = tvLegendPhoneUsed;
    this.tvMediaSize = tvMediaSize;
    this.tvMediaTitle = tvMediaTitle;
    this.tvOpenIMSize = tvOpenIMSize;
    this.tvOpenIMTitle = tvOpenIMTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStorageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from LayoutInflater and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching lets the root's layout attributes resolve
    // against the parent, while the addView below decides attachment.
    View root = inflater.inflate(R.layout.activity_storage, parent, false);
    // A true flag with a null parent makes parent.addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStorageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every failed lookup jumps past the return to the throw, with id naming the view that was not
    // found. The order of the lookups decides which id is reported.
    missingId: {
      id = R.id.btnClearMedia;
      TextView btnClearMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnClearMedia == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.storageChart;
      // The assignment casts to StoragePieChartView, so a view of a different class with this id
      // throws ClassCastException instead of breaking out.
      StoragePieChartView storageChart = ViewBindings.findChildViewById(rootView, id);
      if (storageChart == null) {
        break missingId;
      }

      id = R.id.tvAppUsedPercent;
      TextView tvAppUsedPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvAppUsedPercent == null) {
        break missingId;
      }

      id = R.id.tvAppUsedSize;
      TextView tvAppUsedSize = ViewBindings.findChildViewById(rootView, id);
      if (tvAppUsedSize == null) {
        break missingId;
      }

      id = R.id.tvLegendAppUsed;
      TextView tvLegendAppUsed = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendAppUsed == null) {
        break missingId;
      }

      id = R.id.tvLegendAvailable;
      TextView tvLegendAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendAvailable == null) {
        break missingId;
      }

      id = R.id.tvLegendPhoneUsed;
      TextView tvLegendPhoneUsed = ViewBindings.findChildViewById(rootView, id);
      if (tvLegendPhoneUsed == null) {
        break missingId;
      }

      id = R.id.tvMediaSize;
      TextView tvMediaSize = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaSize == null) {
        break missingId;
      }

      id = R.id.tvMediaTitle;
      TextView tvMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaTitle == null) {
        break missingId;
      }

      id = R.id.tvOpenIMSize;
      TextView tvOpenIMSize = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenIMSize == null) {
        break missingId;
      }

      id = R.id.tvOpenIMTitle;
      TextView tvOpenIMTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOpenIMTitle == null) {
        break missingId;
      }

      // Reached only after all twelve lookups returned non-null. The cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityStorageBinding((LinearLayout) rootView, btnClearMedia, ivBack,
          storageChart, tvAppUsedPercent, tvAppUsedSize, tvLegendAppUsed, tvLegendAvailable,
          tvLegendPhoneUsed, tvMediaSize, tvMediaTitle, tvOpenIMSize, tvOpenIMTitle);
    }
    // getResourceName converts the numeric id into its full resource name for the message. For
    // example, with tvMediaSize and tvOpenIMSize both missing, only tvMediaSize is named, because
    // it is looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
