/*
 * Wraps the views of the R.layout.fragment_friends layout in one object whose public fields hold
 * each required descendant view, so callers reach them without their own lookups. Callers get an
 * instance from inflate, which builds the view tree and passes its root to bind, or they call bind
 * directly on a tree they already have. bind looks up each view by ID in a fixed order and calls
 * the private constructor only after every lookup has succeeded, so a returned binding never
 * carries a null field. The first ID that is not found stops the lookups and raises a
 * NullPointerException naming that ID.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

/**
 * 联系人页面 ViewBinding。
 */
public final class FragmentFriendsBinding implements ViewBinding {

    /**
     * The layout's top-level view, returned by getRoot. bind casts whatever root it is given to
     * RelativeLayout, so a root of another type fails there with a ClassCastException.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Views for the three entry rows, grouped as icon, row and text. Like every public field here,
     * each is set once in the constructor and is never null.
     */
    @NonNull public final ImageView entryBlacklistIcon;
    @NonNull public final LinearLayout entryBlacklistRow;
    @NonNull public final TextView entryBlacklistText;

    @NonNull public final ImageView entryGroupChatIcon;
    @NonNull public final LinearLayout entryGroupChatRow;
    @NonNull public final TextView entryGroupChatText;

    @NonNull public final ImageView entryNewFriendsIcon;
    @NonNull public final LinearLayout entryNewFriendsRow;
    @NonNull public final TextView entryNewFriendsText;

    /**
     * The remaining views, listed in the same order as the constructor parameters and as the
     * lookups in bind.
     */
    @NonNull public final TextInputEditText etSearch;
    @NonNull public final LinearLayout friendsContent;
    @NonNull public final LinearLayout friendsTopEntries;
    @NonNull public final TextInputLayout inputFriendsSearchLayout;
    @NonNull public final ImageView ivBackgroundLogo;
    @NonNull public final LinearLayout letterIndexBar;
    @NonNull public final TextView newFriendsBadgeCount;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final RecyclerView recyclerView;
    @NonNull public final LinearLayout searchLayout;
    @NonNull public final SwipeRefreshLayout swipeRefresh;
    @NonNull public final TextView tvEmpty;
    @NonNull public final TextView tvLetterHint;

    /**
     * Private, so instances only come from bind, which has already checked every argument against
     * null. The constructor only stores references and does no lookups of its own.
     */
    private FragmentFriendsBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView entryBlacklistIcon,
            @NonNull LinearLayout entryBlacklistRow,
            @NonNull TextView entryBlacklistText,
            @NonNull ImageView entryGroupChatIcon,
            @NonNull LinearLayout entryGroupChatRow,
            @NonNull TextView entryGroupChatText,
            @NonNull ImageView entryNewFriendsIcon,
            @NonNull LinearLayout entryNewFriendsRow,
            @NonNull TextView entryNewFriendsText,
            @NonNull TextInputEditText etSearch,
            @NonNull LinearLayout friendsContent,
            @NonNull LinearLayout friendsTopEntries,
            @NonNull TextInputLayout inputFriendsSearchLayout,
            @NonNull ImageView ivBackgroundLogo,
            @NonNull LinearLayout letterIndexBar,
            @NonNull TextView newFriendsBadgeCount,
            @NonNull ProgressBar progressBar,
            @NonNull RecyclerView recyclerView,
            @NonNull LinearLayout searchLayout,
            @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull TextView tvEmpty,
            @NonNull TextView tvLetterHint) {
        this.rootView = rootView;
        this.entryBlacklistIcon = entryBlacklistIcon;
        this.entryBlacklistRow = entryBlacklistRow;
        this.entryBlacklistText = entryBlacklistText;
        this.entryGroupChatIcon = entryGroupChatIcon;
        this.entryGroupChatRow = entryGroupChatRow;
        this.entryGroupChatText = entryGroupChatText;
        this.entryNewFriendsIcon = entryNewFriendsIcon;
        this.entryNewFriendsRow = entryNewFriendsRow;
        this.entryNewFriendsText = entryNewFriendsText;
        this.etSearch = etSearch;
        this.friendsContent = friendsContent;
        this.friendsTopEntries = friendsTopEntries;
        this.inputFriendsSearchLayout = inputFriendsSearchLayout;
        this.ivBackgroundLogo = ivBackgroundLogo;
        this.letterIndexBar = letterIndexBar;
        this.newFriendsBadgeCount = newFriendsBadgeCount;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.searchLayout = searchLayout;
        this.swipeRefresh = swipeRefresh;
        this.tvEmpty = tvEmpty;
        this.tvLetterHint = tvLetterHint;
    }

    /**
     * Satisfies ViewBinding with the narrower RelativeLayout return type, so callers can use
     * layout-specific methods without casting.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's XML layout parameters are not applied. The caller
     * must attach the returned root itself.
     */
    @NonNull
    public static FragmentFriendsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false. If attachToParent is true and parent
     * is null, the addView call throws a NullPointerException.
     */
    @NonNull
    public static FragmentFriendsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with false lets the inflater build layout parameters from the parent
        // while still returning the inflated root. With true, LayoutInflater would return the
        // parent instead, and bind would receive the parent rather than this layout's root.
        View root = inflater.inflate(R.layout.fragment_friends, parent, false);
        // Attaching by hand after inflation gives the same tree as inflating attached, but root
        // keeps pointing at the layout's own top view.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any tree that has already been built, such as one inflated elsewhere. The view
     * passed in must be the layout's root, because the lookups search its descendants and it is
     * cast to RelativeLayout.
     */
    @NonNull
    public static FragmentFriendsBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up. It is declared outside the labeled block so
        // that, after a break, it still names the view that was not found.
        int id;
        // Labeled block used as an early exit. Any failed lookup breaks out to the error code
        // after the block, and success returns from inside it, so the code past the block runs
        // only on failure.
        missingId: {
        // Each step sets id before its lookup. Assigning the generic result to a typed local means
        // that a view of another class under this ID fails with a ClassCastException, not with a
        // null.
        id = R.id.entryBlacklistIcon;
        ImageView entryBlacklistIcon = ViewBindings.findChildViewById(rootView, id);
        if (entryBlacklistIcon == null) break missingId;
        id = R.id.entryBlacklistRow;
        LinearLayout entryBlacklistRow = ViewBindings.findChildViewById(rootView, id);
        if (entryBlacklistRow == null) break missingId;
        id = R.id.entryBlacklistText;
        TextView entryBlacklistText = ViewBindings.findChildViewById(rootView, id);
        if (entryBlacklistText == null) break missingId;
        id = R.id.entryGroupChatIcon;
        ImageView entryGroupChatIcon = ViewBindings.findChildViewById(rootView, id);
        if (entryGroupChatIcon == null) break missingId;
        id = R.id.entryGroupChatRow;
        LinearLayout entryGroupChatRow = ViewBindings.findChildViewById(rootView, id);
        if (entryGroupChatRow == null) break missingId;
        id = R.id.entryGroupChatText;
        TextView entryGroupChatText = ViewBindings.findChildViewById(rootView, id);
        if (entryGroupChatText == null) break missingId;
        id = R.id.entryNewFriendsIcon;
        ImageView entryNewFriendsIcon = ViewBindings.findChildViewById(rootView, id);
        if (entryNewFriendsIcon == null) break missingId;
        id = R.id.entryNewFriendsRow;
        LinearLayout entryNewFriendsRow = ViewBindings.findChildViewById(rootView, id);
        if (entryNewFriendsRow == null) break missingId;
        id = R.id.entryNewFriendsText;
        TextView entryNewFriendsText = ViewBindings.findChildViewById(rootView, id);
        if (entryNewFriendsText == null) break missingId;
        id = R.id.etSearch;
        TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
        if (etSearch == null) break missingId;
        id = R.id.friendsContent;
        LinearLayout friendsContent = ViewBindings.findChildViewById(rootView, id);
        if (friendsContent == null) break missingId;
        id = R.id.friendsTopEntries;
        LinearLayout friendsTopEntries = ViewBindings.findChildViewById(rootView, id);
        if (friendsTopEntries == null) break missingId;
        id = R.id.inputFriendsSearchLayout;
        TextInputLayout inputFriendsSearchLayout = ViewBindings.findChildViewById(rootView, id);
        if (inputFriendsSearchLayout == null) break missingId;
        id = R.id.ivBackgroundLogo;
        ImageView ivBackgroundLogo = ViewBindings.findChildViewById(rootView, id);
        if (ivBackgroundLogo == null) break missingId;
        id = R.id.letterIndexBar;
        LinearLayout letterIndexBar = ViewBindings.findChildViewById(rootView, id);
        if (letterIndexBar == null) break missingId;
        id = R.id.newFriendsBadgeCount;
        TextView newFriendsBadgeCount = ViewBindings.findChildViewById(rootView, id);
        if (newFriendsBadgeCount == null) break missingId;
        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) break missingId;
        id = R.id.recyclerView;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) break missingId;
        id = R.id.searchLayout;
        LinearLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
        if (searchLayout == null) break missingId;
        id = R.id.swipeRefresh;
        SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
        if (swipeRefresh == null) break missingId;
        id = R.id.tvEmpty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null) break missingId;
        id = R.id.tvLetterHint;
        TextView tvLetterHint = ViewBindings.findChildViewById(rootView, id);
        if (tvLetterHint == null) break missingId;

        // Reached only when all 22 lookups have found a view.
        return new FragmentFriendsBinding(
                (RelativeLayout) rootView,
                entryBlacklistIcon,
                entryBlacklistRow,
                entryBlacklistText,
                entryGroupChatIcon,
                entryGroupChatRow,
                entryGroupChatText,
                entryNewFriendsIcon,
                entryNewFriendsRow,
                entryNewFriendsText,
                etSearch,
                friendsContent,
                friendsTopEntries,
                inputFriendsSearchLayout,
                ivBackgroundLogo,
                letterIndexBar,
                newFriendsBadgeCount,
                progressBar,
                recyclerView,
                searchLayout,
                swipeRefresh,
                tvEmpty,
                tvLetterHint
        );
        }
        // Turns the numeric ID into its full package:type/entry resource name, for example
        // com.example.dkchat:id/tvEmpty when that was the first lookup to fail. The local reuses
        // the label's name, which is legal because Java keeps labels and variables in separate
        // namespaces.
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing view is reported, because the lookups stop at the first null. Any
        // later missing IDs surface one at a time on later runs.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
