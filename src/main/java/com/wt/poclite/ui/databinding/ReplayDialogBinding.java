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

/**
 * Binding for the replay_dialog layout. Its four child views are required, and the root must be a
 * LinearLayout.
 */
public final class ReplayDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button goToUser;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Button playButton;

  @NonNull
  public final TextView titleText;

  private ReplayDialogBinding(@NonNull LinearLayout rootView, @NonNull Button goToUser,
      @NonNull TextView messageText, @NonNull Button playButton, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.goToUser = goToUser;
    this.messageText = messageText;
    this.playButton = playButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReplayDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.replay_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReplayDialogBinding bind(@NonNull View rootView) {
    // The first view not found ends the lookups, and its id names it in the exception.
    int id;
    missingId: {
      id = R.id.goToUser;
      Button goToUser = ViewBindings.findChildViewById(rootView, id);
      if (goToUser == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.playButton;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ReplayDialogBinding((LinearLayout) rootView, goToUser, messageText, playButton,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
