package com.wt.poclite.ui;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.wt.poclite.ui.databinding.BasicGroupActivityBindingImpl;
import com.wt.poclite.ui.databinding.GroupsListRowBindingImpl;
import com.wt.poclite.ui.databinding.PeopleListRowBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps layout resource IDs to generated binding classes for the three data-bound layouts. Other
 * layouts are left to the mappers in collectDependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_BASICGROUPACTIVITY = 1;

    private static final int LAYOUT_GROUPSLISTROW = 2;

    private static final int LAYOUT_PEOPLELISTROW = 3;

    /**
     * The local codes start at 1 because SparseIntArray.get returns 0 for unknown keys. A result
     * above 0 therefore means the layout is one of these three.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.basic_group_activity, LAYOUT_BASICGROUPACTIVITY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.groups_list_row, LAYOUT_GROUPSLISTROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.people_list_row, LAYOUT_PEOPLELISTROW);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // The generated layout writes a tag on its root. A missing tag throws
            // RuntimeException, and a tag other than "layout/<name>_0" throws
            // IllegalArgumentException.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_BASICGROUPACTIVITY: {
                    if("layout/basic_group_activity_0".equals(tag)) {
                        return new BasicGroupActivityBindingImpl(bindingComponent, view);
                    }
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
            }
        }
        // Null means this mapper does not handle the layout.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // None of these layouts has a multi-root binding. This overload only checks the tag of the
        // first view and always returns null.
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
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Registered as a dependency so that layouts not listed here can still be resolved.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
