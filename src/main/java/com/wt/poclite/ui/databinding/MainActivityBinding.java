/*
 * Binds the main screen layout, whose root is a DrawerLayout, to typed fields for its toolbar, top
 * row, button strip, image buttons, status texts and logo. Two children are included layouts: bind
 * finds each one's root by id and passes it to that layout's own bind to get a nested binding.
 * Each lookup is required, so the first id that cannot be found ends bind with a
 * NullPointerException that names it. inflate builds the layout and delegates to bind, and only
 * bind calls the private constructor.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class MainActivityBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;
    @NonNull public final LinearLayout buttons;
    @NonNull public final ImageButton contactsButton;
    /**
     * Filled with the root view itself in bind, so it is identical to rootView and is not a
     * separate child.
     */
    @NonNull public final DrawerLayout drawerLayout;
    @NonNull public final ImageButton groupScanButton;
    @NonNull public final ImageButton groupsButton;
    @NonNull public final TextView loginState;
    @NonNull public final ImageView logo;
    /**
     * A nested binding instead of a plain view, built from the included layout's root found by the
     * id managedTakeover.
     */
    @NonNull public final ManagedTakeoverSendBinding managedTakeover;
    @NonNull public final ImageButton messagesButton;
    @NonNull public final TextView nUnreadMessages;
    @NonNull public final ImageButton peopleButton;
    @NonNull public final TextView textRTT;
    /**
     * Also a nested binding, built from the view found by the id titleLabel, so the inner views
     * are reached through this object.
     */
    @NonNull public final ApplentiToolbarTitleBinding titleLabel;
    @NonNull public final Toolbar toolbar;
    @NonNull public final ConstraintLayout topRow;

    /**
     * Private; bind runs every check before it is called, so none of the fields is null.
     */
    private MainActivityBinding(@NonNull DrawerLayout rootView,
                                @NonNull LinearLayout buttons,
                                @NonNull ImageButton contactsButton,
                                @NonNull DrawerLayout drawerLayout,
                                @NonNull ImageButton groupScanButton,
                                @NonNull ImageButton groupsButton,
                                @NonNull TextView loginState,
                                @NonNull ImageView logo,
                                @NonNull ManagedTakeoverSendBinding managedTakeover,
                                @NonNull ImageButton messagesButton,
                                @NonNull TextView nUnreadMessages,
                                @NonNull ImageButton peopleButton,
                                @NonNull TextView textRTT,
                                @NonNull ApplentiToolbarTitleBinding titleLabel,
                                @NonNull Toolbar toolbar,
                                @NonNull ConstraintLayout topRow) {
        this.rootView = rootView;
        this.buttons = buttons;
        this.contactsButton = contactsButton;
        this.drawerLayout = drawerLayout;
        this.groupScanButton = groupScanButton;
        this.groupsButton = groupsButton;
        this.loginState = loginState;
        this.logo = logo;
        this.managedTakeover = managedTakeover;
        this.messagesButton = messagesButton;
        this.nUnreadMessages = nUnreadMessages;
        this.peopleButton = peopleButton;
        this.textRTT = textRTT;
        this.titleLabel = titleLabel;
        this.toolbar = toolbar;
        this.topRow = topRow;
    }

    @NonNull
    @Override
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the result unattached; the caller adds getRoot() to a window or parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The parent only supplies layout params here; it is attached below when requested.
        View root = inflater.inflate(R.layout.main_activity, parent, false);
        // If attachToParent is true with a null parent, addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainActivityBinding bind(@NonNull View rootView) {
        int id;
        // Lookups follow a fixed order and reuse id, so the message names the id that was being
        // searched when one is missing.
        id = R.id.buttons;
        LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
        if (buttons == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.contactsButton;
        ImageButton contactsButton = ViewBindings.findChildViewById(rootView, id);
        if (contactsButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.groupScanButton;
        ImageButton groupScanButton = ViewBindings.findChildViewById(rootView, id);
        if (groupScanButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.groupsButton;
        ImageButton groupsButton = ViewBindings.findChildViewById(rootView, id);
        if (groupsButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.loginState;
        TextView loginState = ViewBindings.findChildViewById(rootView, id);
        if (loginState == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.logo;
        // Unlike the group screen's binding, the logo is required here and its absence throws.
        ImageView logo = ViewBindings.findChildViewById(rootView, id);
        if (logo == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.managedTakeover;
        // Looked up as a plain View, as only the included layout's root is needed here; its
        // children are resolved by the nested bind.
        View managedTakeoverView = ViewBindings.findChildViewById(rootView, id);
        if (managedTakeoverView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // Runs only after the included root was found; any exception from the nested bind passes
        // straight out of this bind.
        ManagedTakeoverSendBinding managedTakeover = ManagedTakeoverSendBinding.bind(managedTakeoverView);
        id = R.id.messagesButton;
        ImageButton messagesButton = ViewBindings.findChildViewById(rootView, id);
        if (messagesButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.nUnreadMessages;
        TextView nUnreadMessages = ViewBindings.findChildViewById(rootView, id);
        if (nUnreadMessages == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.peopleButton;
        ImageButton peopleButton = ViewBindings.findChildViewById(rootView, id);
        if (peopleButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.textRTT;
        TextView textRTT = ViewBindings.findChildViewById(rootView, id);
        if (textRTT == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.titleLabel;
        View titleLabelView = ViewBindings.findChildViewById(rootView, id);
        if (titleLabelView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // Follows the same pattern as managedTakeover: find the root of the include, then build
        // its binding from that view.
        ApplentiToolbarTitleBinding titleLabel = ApplentiToolbarTitleBinding.bind(titleLabelView);
        id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.topRow;
        ConstraintLayout topRow = ViewBindings.findChildViewById(rootView, id);
        if (topRow == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // Casting the root to DrawerLayout twice fills both rootView and drawerLayout; a root of
        // any other type throws ClassCastException before construction.
        return new MainActivityBinding((DrawerLayout) rootView,
                buttons, contactsButton, (DrawerLayout) rootView, groupScanButton, groupsButton,
                loginState, logo, managedTakeover, messagesButton, nUnreadMessages,
                peopleButton, textRTT, titleLabel, toolbar, topRow);
    }
}
