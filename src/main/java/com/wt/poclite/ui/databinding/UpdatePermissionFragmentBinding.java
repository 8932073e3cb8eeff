package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

/**
 * Binding for the update_permission_fragment layout. Both buttons are required, and the root must
 * be a LinearLayout.
 */
public final class UpdatePermissionFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGoToPermissions;

  @NonNull
  public final Button btnLater;

  private UpdatePermissionFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGoToPermissions, @NonNull Button btnLater) {
    this.rootView = rootView;
    this.btnGoToPermissions = btnGoToPermissions;
    this.btnLater = btnLater;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdatePermissionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.update_permission_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdatePermissionFragmentBinding bind(@NonNull View rootView) {
    // The first view not found ends the lookups, and its id names it in the exception.
    int id;
    missingId: {
      id = R.id.btnGoToPermissions;
      Button btnGoToPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToPermissions == null) {
        break missingId;
      }

      id = R.id.btnLater;
      Button btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      return new UpdatePermissionFragmentBinding((LinearLayout) rootView, btnGoToPermissions,
          btnLater);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
