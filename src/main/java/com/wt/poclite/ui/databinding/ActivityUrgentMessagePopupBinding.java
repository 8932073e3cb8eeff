/*
 * Binds the urgent-message popup layout, whose root is a CoordinatorLayout. bind exposes that root
 * twice, through getRoot and as container, and finds the slide control and the nickname and
 * content text views by id. The first of those three not found aborts binding with an exception
 * naming it.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

import ng.max.slideview.SlideView;

public final class ActivityUrgentMessagePopupBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The same object as rootView. bind casts the root into this field instead of searching for it,
   * so it can never be reported missing.
   */
  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final SlideView slideView;

  @NonNull
  public final TextView topNickname;

  @NonNull
  public final TextView txtContent;

  private ActivityUrgentMessagePopupBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout container, @NonNull SlideView slideView,
      @NonNull TextView topNickname, @NonNull TextView txtContent) {
    this.rootView = rootView;
    this.container = container;
    this.slideView = slideView;
    this.topNickname = topNickname;
    this.txtContent = txtContent;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUrgentMessagePopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUrgentMessagePopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here; a true attachToParent makes addView use the
    // parent, so the parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_urgent_message_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUrgentMessagePopupBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of another type fails with ClassCastException
      // before any missing child could be reported.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      id = R.id.slideView;
      SlideView slideView = ViewBindings.findChildViewById(rootView, id);
      if (slideView == null) {
        break missingId;
      }

      id = R.id.topNickname;
      TextView topNickname = ViewBindings.findChildViewById(rootView, id);
      if (topNickname == null) {
        break missingId;
      }

      id = R.id.txtContent;
      TextView txtContent = ViewBindings.findChildViewById(rootView, id);
      if (txtContent == null) {
        break missingId;
      }

      return new ActivityUrgentMessagePopupBinding((CoordinatorLayout) rootView, container,
          slideView, topNickname, txtContent);
    }
    // At this point id is slideView, topNickname or txtContent; container never reaches this path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
