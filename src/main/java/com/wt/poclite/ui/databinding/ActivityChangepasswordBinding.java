/*
 * Binds the change-password layout. inflate builds the view tree, and bind finds the login-state
 * text and the managedTakeover view. That view is then wrapped in its own
 * ManagedTakeoverSendBinding, so its children are reached through a nested binding. The first view
 * not found ends binding with an exception naming its id.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class ActivityChangepasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView loginState;

  @NonNull
  public final ManagedTakeoverSendBinding managedTakeover;

  private ActivityChangepasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView loginState, @NonNull ManagedTakeoverSendBinding managedTakeover) {
    this.rootView = rootView;
    this.loginState = loginState;
    this.managedTakeover = managedTakeover;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChangepasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangepasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; addView does the attaching, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_changepassword, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChangepasswordBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing
    int id;
    missingId: {
      id = R.id.loginState;
      TextView loginState = ViewBindings.findChildViewById(rootView, id);
      if (loginState == null) {
        break missingId;
      }

      id = R.id.managedTakeover;
      View managedTakeover = ViewBindings.findChildViewById(rootView, id);
      if (managedTakeover == null) {
        break missingId;
      }
      // The nested binding is built only after the managedTakeover view is known to exist, so its
      // bind always receives a non-null root.
      ManagedTakeoverSendBinding binding_managedTakeover = ManagedTakeoverSendBinding.bind(managedTakeover);

      // The root must be a LinearLayout for this cast, or it throws ClassCastException.
      return new ActivityChangepasswordBinding((LinearLayout) rootView, loginState, binding_managedTakeover);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
