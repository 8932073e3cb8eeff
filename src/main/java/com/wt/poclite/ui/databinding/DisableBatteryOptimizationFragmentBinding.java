/*
 * Binds the disable_battery_optimization_fragment layout, whose LinearLayout root holds a button
 * and a title text. inflate builds the tree and hands its root to bind. bind can also wrap a view
 * that already exists. Both children are required: bind looks up the button first, then the title,
 * and throws a NullPointerException naming the first one absent.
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

public final class DisableBatteryOptimizationFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGoToPermissions;

  @NonNull
  public final TextView title;

  private DisableBatteryOptimizationFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGoToPermissions, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnGoToPermissions = btnGoToPermissions;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DisableBatteryOptimizationFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching it, so bind gets the fragment's own root. If
    // attachToParent is true, the root is then added to parent.
    View root = inflater.inflate(R.layout.disable_battery_optimization_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DisableBatteryOptimizationFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnGoToPermissions;
      Button btnGoToPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToPermissions == null) {
        break missingId;
      }

      // This lookup runs only after the button was found. A layout missing both children is
      // therefore reported as missing btnGoToPermissions.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DisableBatteryOptimizationFragmentBinding((LinearLayout) rootView,
          btnGoToPermissions, title);
    }
    // The numeric id is turned into its resource name, so the exception text identifies the
    // missing child by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
