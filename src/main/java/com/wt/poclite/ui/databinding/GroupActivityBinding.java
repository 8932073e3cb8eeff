/*
 * Binds the views of the group screen layout: a toolbar with title and top labels, and image
 * buttons for the call log, map, members, messages and talk actions. inflate builds the layout and
 * hands it to bind, and bind can also take an existing tree. Every lookup except the logo is
 * required and throws a NullPointerException naming the first missing id; the logo may be absent,
 * so its field alone can hold null. Instances are built only by bind after all required lookups
 * succeed.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class GroupActivityBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull public final ImageButton callLogButton;
    /**
     * Unlike the other fields this one is nullable, so callers must check it before use.
     */
    @Nullable public final ImageView logo;
    @NonNull public final ImageButton mapButton;
    @NonNull public final ImageButton membersButton;
    @NonNull public final ImageButton messagesButton;
    @NonNull public final ImageButton talkButton;
    @NonNull public final TextView titleLabel;
    @NonNull public final Toolbar toolbar;
    @NonNull public final TextView topLabel;

    /**
     * Private, reached only from bind, so the non-null fields are guaranteed by the checks there.
     */
    private GroupActivityBinding(@NonNull LinearLayout rootView,
                                 @NonNull ImageButton callLogButton,
                                 @Nullable ImageView logo,
                                 @NonNull ImageButton mapButton,
                                 @NonNull ImageButton membersButton,
                                 @NonNull ImageButton messagesButton,
                                 @NonNull ImageButton talkButton,
                                 @NonNull TextView titleLabel,
                                 @NonNull Toolbar toolbar,
                                 @NonNull TextView topLabel) {
        this.rootView = rootView;
        this.callLogButton = callLogButton;
        this.logo = logo;
        this.mapButton = mapButton;
        this.membersButton = membersButton;
        this.messagesButton = messagesButton;
        this.talkButton = talkButton;
        this.titleLabel = titleLabel;
        this.toolbar = toolbar;
        this.topLabel = topLabel;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GroupActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the returned root is detached and the caller attaches it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GroupActivityBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // The parent is used only for layout params at this point; attachment, if asked for, is
        // done explicitly below.
        View root = inflater.inflate(R.layout.group_activity, parent, false);
        // When attachToParent is true the parent must be non-null, otherwise addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static GroupActivityBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in declaration order and the first required id that is missing ends bind
        // with an exception.
        id = R.id.callLogButton;
        ImageButton callLogButton = ViewBindings.findChildViewById(rootView, id);
        if (callLogButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // The logo is optional in this layout
        ImageView logo = ViewBindings.findChildViewById(rootView, R.id.logo);
        // Later lookups reuse id, so an error message refers to the view just searched for.
        id = R.id.mapButton;
        ImageButton mapButton = ViewBindings.findChildViewById(rootView, id);
        if (mapButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.membersButton;
        ImageButton membersButton = ViewBindings.findChildViewById(rootView, id);
        if (membersButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.messagesButton;
        ImageButton messagesButton = ViewBindings.findChildViewById(rootView, id);
        if (messagesButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.talkButton;
        ImageButton talkButton = ViewBindings.findChildViewById(rootView, id);
        if (talkButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.titleLabel;
        TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
        if (titleLabel == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.toolbar;
        // This is the AndroidX Toolbar type, so the layout must provide that class or a subclass
        // for the lookup to return it.
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.topLabel;
        TextView topLabel = ViewBindings.findChildViewById(rootView, id);
        if (topLabel == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // Casting requires the root of the tree passed to bind to be a LinearLayout; the logo is
        // passed through as found, null included.
        return new GroupActivityBinding((LinearLayout) rootView,
                callLogButton, logo, mapButton, membersButton, messagesButton, talkButton,
                titleLabel, toolbar, topLabel);
    }
}
