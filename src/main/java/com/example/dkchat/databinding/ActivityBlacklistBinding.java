/*
 * Gives typed, final references to the views of the activity_blacklist layout, which mixes
 * framework widgets, Material text-input widgets and a RecyclerView. inflate builds the tree and
 * hands its root to bind. bind resolves the seven child ids in order and builds the instance only
 * if all are present; otherwise it throws, naming the first missing id.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityBlacklistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  /**
   * etSearchBlacklist and inputBlacklistSearchLayout are both required and are looked up
   * separately by their own ids.
   */
  @NonNull
  public final TextInputEditText etSearchBlacklist;

  @NonNull
  public final TextInputLayout inputBlacklistSearchLayout;

  /**
   * rvBlacklist is only a reference; no adapter or layout manager is set on it here.
   */
  @NonNull
  public final RecyclerView rvBlacklist;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvEmptyBlacklist;

  @NonNull
  public final TextView tvTitle;

  private ActivityBlacklistBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextInputEditText etSearchBlacklist,
      @NonNull TextInputLayout inputBlacklistSearchLayout, @NonNull RecyclerView rvBlacklist,
      @NonNull RelativeLayout topBar, @NonNull TextView tvEmptyBlacklist,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.etSearchBlacklist = etSearchBlacklist;
    this.inputBlacklistSearchLayout = inputBlacklistSearchLayout;
    this.rvBlacklist = rvBlacklist;
    this.topBar = topBar;
    this.tvEmptyBlacklist = tvEmptyBlacklist;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBlacklistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBlacklistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; attaching happens below
    // and needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_blacklist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBlacklistBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by resource name.
    int id;
    // findChildViewById returns a generic view type, so each assignment also casts; a view of
    // another class under one of these ids, such as a plain EditText under etSearchBlacklist's id,
    // throws ClassCastException rather than taking the missing-view path.
    missingId: {
      // For example, with rvBlacklist absent, btnBack, etSearchBlacklist and
      // inputBlacklistSearchLayout resolve, id is left as R.id.rvBlacklist, and the thrown message
      // names it.
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.etSearchBlacklist;
      TextInputEditText etSearchBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (etSearchBlacklist == null) {
        break missingId;
      }

      id = R.id.inputBlacklistSearchLayout;
      TextInputLayout inputBlacklistSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputBlacklistSearchLayout == null) {
        break missingId;
      }

      id = R.id.rvBlacklist;
      RecyclerView rvBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (rvBlacklist == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvEmptyBlacklist;
      TextView tvEmptyBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyBlacklist == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Requires the layout's root element to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityBlacklistBinding((LinearLayout) rootView, btnBack, etSearchBlacklist,
          inputBlacklistSearchLayout, rvBlacklist, topBar, tvEmptyBlacklist, tvTitle);
    }
    // Turns the id saved before the failed lookup into its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
