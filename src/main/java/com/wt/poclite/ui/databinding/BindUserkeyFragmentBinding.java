/*
 * Holds typed references to the four widgets of the bind_userkey_fragment layout, together with
 * its LinearLayout root. Use inflate to build the views from scratch, or bind to wrap a tree that
 * already exists. Both routes end in the same checked lookup, so no instance is ever created with
 * a missing child. The first child not found aborts construction with a NullPointerException that
 * carries its resource name.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class BindUserkeyFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bindButton;

  @NonNull
  public final TextView bindKeyAction;

  @NonNull
  public final TextView bindKeyText;

  @NonNull
  public final Button clearButton;

  private BindUserkeyFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button bindButton,
      @NonNull TextView bindKeyAction, @NonNull TextView bindKeyText,
      @NonNull Button clearButton) {
    this.rootView = rootView;
    this.bindButton = bindButton;
    this.bindKeyAction = bindKeyAction;
    this.bindKeyText = bindKeyText;
    this.clearButton = clearButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BindUserkeyFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is fixed at false. Any attachment to parent happens afterwards through
    // addView, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.bind_userkey_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BindUserkeyFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each required child is looked up in turn. A null result breaks out of the block at once, so
    // later children are not searched and no binding is returned.
    missingId: {
      id = R.id.bindButton;
      Button bindButton = ViewBindings.findChildViewById(rootView, id);
      if (bindButton == null) {
        break missingId;
      }

      id = R.id.bindKeyAction;
      TextView bindKeyAction = ViewBindings.findChildViewById(rootView, id);
      if (bindKeyAction == null) {
        break missingId;
      }

      id = R.id.bindKeyText;
      TextView bindKeyText = ViewBindings.findChildViewById(rootView, id);
      if (bindKeyText == null) {
        break missingId;
      }

      id = R.id.clearButton;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout without a check. A root of another type would throw
      // ClassCastException here, after all four children were found.
      return new BindUserkeyFragmentBinding((LinearLayout) rootView, bindButton, bindKeyAction,
          bindKeyText, clearButton);
    }
    // At this point id holds the last ID that was assigned, which is the one whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
