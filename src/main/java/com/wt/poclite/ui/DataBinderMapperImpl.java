/*
 * Lets the data binding library build binding objects for six layouts. getDataBinder maps a layout
 * resource id to a small local code, checks the inflated root's tag against the one expected for
 * that layout and constructs the matching BindingImpl. getLayoutId goes the other way, from tag to
 * layout id, and convertBrIdToString names binding ids. Unknown layouts yield null or 0, which
 * leaves them to the mapper from collectDependencies; the tables are filled once in the static
 * initializer and only read afterwards.
 */
package com.wt.poclite.ui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.wt.poclite.ui.databinding.BasicGroupActivityBindingImpl;
import com.wt.poclite.ui.databinding.GroupsListRowBindingImpl;
import com.wt.poclite.ui.databinding.MessagesActivityBindingImpl;
import com.wt.poclite.ui.databinding.PeopleListRowBindingImpl;
import com.wt.poclite.ui.databinding.SensorAlarmActivityBindingImpl;
import com.wt.poclite.ui.databinding.ShowSmsActivityBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps layout resource IDs to generated binding classes for the six data-bound layouts. Other
 * layouts are left to the mappers in collectDependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local codes 1 to 6 serve only as keys for the switch in getDataBinder; each must be distinct
     * and above 0.
     */
    private static final int LAYOUT_BASICGROUPACTIVITY = 1;

    private static final int LAYOUT_GROUPSLISTROW = 2;

    private static final int LAYOUT_PEOPLELISTROW = 3;

    private static final int LAYOUT_MESSAGESACTIVITY = 4;

    private static final int LAYOUT_SENSORALARMACTIVITY = 5;

    private static final int LAYOUT_SHOWSMSACTIVITY = 6;

    /**
     * The local codes start at 1 because SparseIntArray.get returns 0 for unknown keys. A result
     * above 0 therefore means the layout is one of these six.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

    /** Root tag ("layout/<name>_0") to layout id, for DataBindingUtil.bind on an inflated view. */
    private static final HashMap<String, Integer> LAYOUT_ID_BY_TAG = new HashMap<String, Integer>(6);

    /** Binding ids (BR) to their names. */
    private static final SparseArray<String> BR_NAMES = new SparseArray<String>(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.basic_group_activity, LAYOUT_BASICGROUPACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.groups_list_row, LAYOUT_GROUPSLISTROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.people_list_row, LAYOUT_PEOPLELISTROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.messages_activity, LAYOUT_MESSAGESACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.sensor_alarm_activity, LAYOUT_SENSORALARMACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.show_sms_activity, LAYOUT_SHOWSMSACTIVITY);
        // Each tag is the layout name with a "layout/" prefix and "_0" suffix, matching the
        // strings the switch checks.
        LAYOUT_ID_BY_TAG.put("layout/basic_group_activity_0", R.layout.basic_group_activity);
        LAYOUT_ID_BY_TAG.put("layout/groups_list_row_0", R.layout.groups_list_row);
        LAYOUT_ID_BY_TAG.put("layout/people_list_row_0", R.layout.people_list_row);
        LAYOUT_ID_BY_TAG.put("layout/messages_activity_0", R.layout.messages_activity);
        LAYOUT_ID_BY_TAG.put("layout/sensor_alarm_activity_0", R.layout.sensor_alarm_activity);
        LAYOUT_ID_BY_TAG.put("layout/show_sms_activity_0", R.layout.show_sms_activity);
        // _all and interfaceScalePercent are the only binding ids this mapper can name.
        BR_NAMES.put(BR._all, "_all");
        BR_NAMES.put(BR.interfaceScalePercent, "interfaceScalePercent");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // E.g. R.layout.groups_list_row maps to 2, selecting the LAYOUT_GROUPSLISTROW case, which
        // then needs the tag "layout/groups_list_row_0"; an unlisted id maps to 0 and falls
        // through to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A known layout with an untagged root counts as an error rather than a miss, so it
            // throws instead of returning null.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_BASICGROUPACTIVITY: {
                    if("layout/basic_group_activity_0".equals(tag)) {
                        return new BasicGroupActivityBindingImpl(bindingComponent, view);
                    }
                    // A wrong tag also throws, e.g. a groups_list_row root carrying another
                    // layout's tag; only the exact string is accepted.
                    throw new IllegalArgumentException("The tag for basic_group_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_GROUPSLISTROW: {
                    if("layout/groups_list_row_0".equals(tag)) {
                        return new GroupsListRowBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for groups_list_row is invalid. Received: " + tag);
                }
                case  LAYOUT_PEOPLELISTROW: {
                    if("layout/people_list_row_0".equals(tag)) {
                        return new PeopleListRowBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for people_list_row is invalid. Received: " + tag);
                }
                case  LAYOUT_MESSAGESACTIVITY: {
                    if("layout/messages_activity_0".equals(tag)) {
                        return new MessagesActivityBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for messages_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_SENSORALARMACTIVITY: {
                    if("layout/sensor_alarm_activity_0".equals(tag)) {
                        return new SensorAlarmActivityBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sensor_alarm_activity is invalid. Received: " + tag);
                }
                case  LAYOUT_SHOWSMSACTIVITY: {
                    if("layout/show_sms_activity_0".equals(tag)) {
                        return new ShowSmsActivityBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for show_sms_activity is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for layouts outside the six, letting the caller try the dependency mappers.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Every path here returns null or throws: no binding is built for multiple root views,
        // though a known layout still needs a tag on its first view.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if(tag == null) {
            return 0;
        }
        Integer layoutId = LAYOUT_ID_BY_TAG.get(tag);
        // 0 means the tag is not one of these layouts' root tags.
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for an id not put in BR_NAMES.
        return BR_NAMES.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // The base adapters mapper from androidx.databinding covers layouts this class does not
        // list.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
