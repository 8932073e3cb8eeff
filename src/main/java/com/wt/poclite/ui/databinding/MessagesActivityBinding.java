package com.wt.poclite.ui.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the messages screen (its list fragment goes into R.id.container). The screen reaches its views by id, and the layout binds no variable.
 */
public abstract class MessagesActivityBinding extends ViewDataBinding {
  protected MessagesActivityBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
