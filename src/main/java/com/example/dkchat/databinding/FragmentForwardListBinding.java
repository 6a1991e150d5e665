/*
 * Provides typed access to the forward list layout: a LinearLayout root containing an EditText, a
 * ProgressBar, a RecyclerView, a LinearLayout and a TextView. inflate builds the tree from
 * R.layout.fragment_forward_list and hands it to bind. bind resolves the five child views in
 * order, stops at the first absent id, and throws a NullPointerException carrying that id's
 * resource name. The binding holds no state beyond these final references.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class FragmentForwardListBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a plain EditText, so any EditText subclass placed under R.id.etSearch satisfies
   * the typed assignment in bind.
   */
  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout searchLayout;

  @NonNull
  public final TextView tvEmpty;

  private FragmentForwardListBinding(@NonNull LinearLayout rootView, @NonNull EditText etSearch,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout searchLayout, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.searchLayout = searchLayout;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForwardListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root's layout_ attributes are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForwardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps root as the layout's own top view; the three-argument inflate attaches it
    // afterwards, if asked, without changing what bind receives.
    View root = inflater.inflate(R.layout.fragment_forward_list, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise this throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentForwardListBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view, with id holding the missing view's id.
    int id;
    // Lookups run in field order. If etSearch and progressBar exist but recyclerView does not, the
    // block is left with id set to R.id.recyclerView, and searchLayout and tvEmpty are never
    // looked up.
    missingId: {
      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchLayout;
      LinearLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Reached only after all five views were found. A root that is not a LinearLayout then fails
      // with ClassCastException.
      return new FragmentForwardListBinding((LinearLayout) rootView, etSearch, progressBar,
          recyclerView, searchLayout, tvEmpty);
    }
    // The numeric id becomes its full resource name, so the message shows which entry the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
