/*
 * Binds the one-to-one chat screen. inflate builds the view tree from the layout, and bind finds
 * the chat, map and mic image buttons, the fragment container and the top toolbar by id. Each is
 * checked in turn, and the first one not found aborts with an exception naming it, so callers get
 * a binding only when all five views exist.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class ActivityOneToOneChatBinding implements ViewBinding {
  /**
   * Returned by getRoot; the cast in bind means this layout must have a LinearLayout root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton chatButton;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageButton mapButton;

  @NonNull
  public final ImageButton micButton;

  @NonNull
  public final Toolbar topRow;

  private ActivityOneToOneChatBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton chatButton, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageButton mapButton, @NonNull ImageButton micButton, @NonNull Toolbar topRow) {
    this.rootView = rootView;
    this.chatButton = chatButton;
    this.fragmentContainer = fragmentContainer;
    this.mapButton = mapButton;
    this.micButton = micButton;
    this.topRow = topRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOneToOneChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOneToOneChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here; attaching is done by the addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_one_to_one_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOneToOneChatBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing
    int id;
    // A view that exists but has a different class than the declared field type is not treated as
    // missing. It fails with ClassCastException at the generic assignment, not with the message
    // below.
    missingId: {
      id = R.id.chatButton;
      ImageButton chatButton = ViewBindings.findChildViewById(rootView, id);
      if (chatButton == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.mapButton;
      ImageButton mapButton = ViewBindings.findChildViewById(rootView, id);
      if (mapButton == null) {
        break missingId;
      }

      id = R.id.micButton;
      ImageButton micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
        break missingId;
      }

      id = R.id.topRow;
      Toolbar topRow = ViewBindings.findChildViewById(rootView, id);
      if (topRow == null) {
        break missingId;
      }

      return new ActivityOneToOneChatBinding((LinearLayout) rootView, chatButton, fragmentContainer,
          mapButton, micButton, topRow);
    }
    // getResourceName turns the int id into its package:type/entry name so the message is
    // readable; for example, a missing mic button gives the entry micButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
