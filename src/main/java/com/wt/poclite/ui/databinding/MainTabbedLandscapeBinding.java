/*
 * Wraps the landscape main screen layout, whose root is a DrawerLayout, and holds typed references
 * to its fragment containers, talk button, labels, side drawer list, and map and members panels.
 * Callers either call inflate, which always inflates detached and then adds the root to parent
 * only when asked, or pass an already inflated view to bind. bind looks up each required child by
 * id in a fixed order. It either returns a binding with every field filled or throws, naming the
 * first id it could not find, so no field is null once a binding exists.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class MainTabbedLandscapeBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same cast root for this field and for drawerLayout, so
   * both refer to one object.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final RelativeLayout btnTalk;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final TextView lblButtonText;

  @NonNull
  public final TextView lblTopStatusLine;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final RelativeLayout mapLayout;

  @NonNull
  public final RelativeLayout membersLayout;

  @NonNull
  public final FrameLayout NEfragmentContainer;

  @NonNull
  public final FrameLayout SWfragmentContainer;

  /**
   * The parameter order differs from the field order; bind's constructor call relies on exactly
   * this order, with the root first and then the two corner containers.
   */
  private MainTabbedLandscapeBinding(@NonNull DrawerLayout rootView,
      @NonNull FrameLayout NEfragmentContainer, @NonNull FrameLayout SWfragmentContainer,
      @NonNull RelativeLayout btnTalk, @NonNull DrawerLayout drawerLayout,
      @NonNull FrameLayout fragmentContainer, @NonNull TextView lblButtonText,
      @NonNull TextView lblTopStatusLine, @NonNull ListView leftDrawer,
      @NonNull RelativeLayout mapLayout, @NonNull RelativeLayout membersLayout) {
    this.rootView = rootView;
    this.NEfragmentContainer = NEfragmentContainer;
    this.SWfragmentContainer = SWfragmentContainer;
    this.btnTalk = btnTalk;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.lblButtonText = lblButtonText;
    this.lblTopStatusLine = lblTopStatusLine;
    this.leftDrawer = leftDrawer;
    this.mapLayout = mapLayout;
    this.membersLayout = membersLayout;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainTabbedLandscapeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root gets no layout params from a parent; the
    // caller must add getRoot() to a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainTabbedLandscapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true and adds the view on the next
    // line instead, so the value handed to bind is the layout root and not the parent.
    View root = inflater.inflate(R.layout.main_tabbed_landscape, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainTabbedLandscapeBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, reported if it is missing
    int id;
    // Labeled block: each failed lookup breaks out to the throw below with id still holding the
    // missing view's id. The return inside is reached only when every lookup succeeded.
    missingId: {
      id = R.id.NEfragment_container;
      FrameLayout NEfragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (NEfragmentContainer == null) {
        break missingId;
      }

      id = R.id.SWfragment_container;
      FrameLayout SWfragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (SWfragmentContainer == null) {
        break missingId;
      }

      id = R.id.btnTalk;
      RelativeLayout btnTalk = ViewBindings.findChildViewById(rootView, id);
      if (btnTalk == null) {
        break missingId;
      }

      // The root itself is the drawer; the cast throws ClassCastException if bind gets a view of
      // another type, and that happens before fragment_container is checked.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.lblButtonText;
      TextView lblButtonText = ViewBindings.findChildViewById(rootView, id);
      if (lblButtonText == null) {
        break missingId;
      }

      id = R.id.lblTopStatusLine;
      TextView lblTopStatusLine = ViewBindings.findChildViewById(rootView, id);
      if (lblTopStatusLine == null) {
        break missingId;
      }

      id = R.id.left_drawer;
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.mapLayout;
      RelativeLayout mapLayout = ViewBindings.findChildViewById(rootView, id);
      if (mapLayout == null) {
        break missingId;
      }

      id = R.id.membersLayout;
      RelativeLayout membersLayout = ViewBindings.findChildViewById(rootView, id);
      if (membersLayout == null) {
        break missingId;
      }

      return new MainTabbedLandscapeBinding(drawerLayout, NEfragmentContainer, SWfragmentContainer,
          btnTalk, drawerLayout, fragmentContainer, lblButtonText, lblTopStatusLine, leftDrawer,
          mapLayout, membersLayout);
    }
    // getResourceName turns the integer id into the resource's full name so that the message shows
    // which view is absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a partially bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
