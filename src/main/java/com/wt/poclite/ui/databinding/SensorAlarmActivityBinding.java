package com.wt.poclite.ui.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the sensor alarm screen (its map fragment goes into R.id.container). The screen reaches its views by id, and the layout binds no variable.
 */
public abstract class SensorAlarmActivityBinding extends ViewDataBinding {
  protected SensorAlarmActivityBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
