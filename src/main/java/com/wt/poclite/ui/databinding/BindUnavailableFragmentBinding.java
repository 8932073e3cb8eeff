/*
 * Binds the bind_unavailable_fragment layout to typed fields, using the same four IDs and widget
 * types as the key-binding layouts in this package: bindButton, bindKeyAction, bindKeyText and
 * clearButton. inflate creates the tree and optionally adds it to a parent, then delegates to
 * bind. bind can also wrap a view that already exists. Construction succeeds only when all four
 * children are present. Otherwise a NullPointerException names the first absent ID.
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

public final class BindUnavailableFragmentBinding implements ViewBinding {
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

  private BindUnavailableFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button bindButton, @NonNull TextView bindKeyAction,
      @NonNull TextView bindKeyText, @NonNull Button clearButton) {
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
  public static BindUnavailableFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that bind receives the layout's own LinearLayout. If the
    // parent were attached here, the inflater would return the parent and the cast in bind would
    // apply to the wrong view.
    View root = inflater.inflate(R.layout.bind_unavailable_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BindUnavailableFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Children are searched in the order bindButton, bindKeyAction, bindKeyText, clearButton. Each
    // lookup first records its ID in id, so the error path knows which one failed.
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

      return new BindUnavailableFragmentBinding((LinearLayout) rootView, bindButton, bindKeyAction,
          bindKeyText, clearButton);
    }
    // getResourceName turns the numeric ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
