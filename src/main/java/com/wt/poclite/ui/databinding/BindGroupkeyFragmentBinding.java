/*
 * Gives typed access to the views of the bind_groupkey_fragment layout. inflate builds the view
 * tree from that layout and passes its root to bind. bind looks up four required children by ID
 * and stores them with the root in one object whose fields never change. Callers reach the widgets
 * through the public fields and get the top view from getRoot. Lookup stops at the first child
 * that is absent and throws with that ID's resource name.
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

public final class BindGroupkeyFragmentBinding implements ViewBinding {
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

  private BindGroupkeyFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button bindButton,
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
  public static BindGroupkeyFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still lets the inflater take layout parameters from
    // parent. Attaching is done separately below, so the view handed to bind is always the
    // inflated root and never the parent itself.
    View root = inflater.inflate(R.layout.bind_groupkey_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BindGroupkeyFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every failed lookup jump to one shared error path, with id still
    // holding the ID that was just searched for. For example, if bindKeyText is absent, id equals
    // R.id.bindKeyText when the block exits.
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

      return new BindGroupkeyFragmentBinding((LinearLayout) rootView, bindButton, bindKeyAction,
          bindKeyText, clearButton);
    }
    // This line is reached only through a break, so the thrown message names exactly one child:
    // the first one in lookup order that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
