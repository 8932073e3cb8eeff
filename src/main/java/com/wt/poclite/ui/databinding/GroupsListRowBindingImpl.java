/*
 * Implements the groups-list row binding, applying one variable, the interface scale percentage,
 * to the row's three text views and the root layout height. A 64-bit dirty mask records what
 * changed: bit 0 for the scale value and bit 1 for a full invalidate. Setters and invalidateAll
 * set bits and request a rebind; executeBindings takes the mask under a lock, clears it, and
 * pushes the unboxed value to the views when either bit is set.
 */
package com.wt.poclite.ui.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.wt.poclite.model.DataBindingAdaptersKt;
import com.wt.poclite.ui.R;

public class GroupsListRowBindingImpl extends GroupsListRowBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps the ids of the two views that are found by id to their slots, 4 and 5, in the
        // six-slot array mapBindings returns.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imgMemberOnline, 4);
        sViewsWithIds.put(R.id.menuButton, 5);
    }
    // views
    @NonNull
    private final LinearLayout rootLayout;
    /**
     * Starts with every bit set; the constructor's call to invalidateAll replaces it with 0x2.
     */
    private long mDirtyFlags = -1L;

    public GroupsListRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots are requested: index 0 is the root layout, 1 to 3 the text views, and 4 and 5
        // the views from the id map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private GroupsListRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0, as this binding tracks no observable fields.
        super(bindingComponent, root, 0
            , (ImageView) bindings[4]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[1]
            , (ImageButton) bindings[5]
            );
        // Clears the tags on the bound views once mapBindings has read them.
        this.labelDomain.setTag(null);
        this.lblMemberAvailable.setTag(null);
        this.lblMemberDisplayName.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the full-invalidate bit, which executeBindings treats the same as a
                // scale change through its 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from any setter or invalidate until executeBindings clears the mask.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // Variable id 1 is the one notified by setInterfaceScalePercent
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 1 is known; any other id returns false so the caller can tell the
        // variable is not part of this binding.
        if (1 == variableId) {
            setInterfaceScalePercent((Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setInterfaceScalePercent(@Nullable Integer InterfaceScalePercent) {
        this.mInterfaceScalePercent = InterfaceScalePercent;
        synchronized(this) {
            // Locked so the bit is not lost if executeBindings is reading and clearing the mask at
            // the same time.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of property 1 before the rebind is requested.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false, as no observable fields are registered and so no change ever calls for a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing the mask in one locked step means a change that arrives during
            // binding sets a fresh bit and is applied on the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Integer interfaceScalePercent = mInterfaceScalePercent;
        int androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent = 0;

        if ((dirtyFlags & 0x3L) != 0) {
                // safeUnbox turns null into 0, so a scale of 150 passes 150 and an unset scale
                // passes 0.
                androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent = ViewDataBinding.safeUnbox(interfaceScalePercent);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // With mask 0x1 or 0x2, 0x3 gives a non-zero result, so all four adapter calls run
            // with the same unboxed value.
            DataBindingAdaptersKt.scaleTextSize(this.labelDomain, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            DataBindingAdaptersKt.scaleTextSize(this.lblMemberAvailable, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            DataBindingAdaptersKt.scaleTextSize(this.lblMemberDisplayName, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            DataBindingAdaptersKt.scaleLayoutHeight(this.rootLayout, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
        }
    }
    /* flag mapping
        flag 0 (0x1L): interfaceScalePercent
        flag 1 (0x2L): null
    flag mapping end*/
}
