/*
 * Implements the people list row binding. Construction maps the row's views into a seven-slot
 * array, three found by id and the rest by their binding tags, then schedules a first bind.
 * Setting interfaceScalePercent stores it, sets a dirty bit and requests a rebind; when
 * executeBindings later runs, it reads and clears the dirty bits and, if any are set, scales the
 * three labels' text size and the root's height by that percentage. mDirtyFlags is shared between
 * the setter, invalidateAll and executeBindings, so every access to it takes the object's lock.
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

public class PeopleListRowBindingImpl extends PeopleListRowBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imgMemberOnline, 4);
        sViewsWithIds.put(R.id.callAlertButton, 5);
        sViewsWithIds.put(R.id.menuButton, 6);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;

    public PeopleListRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the size of the bindings array, slots 0 to 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    /**
     * Slots go to the superclass in its parameter order rather than slot order: 5 callAlertButton,
     * 4 imgMemberOnline, 2 labelDomain, 3 lblMemberAvailable, 1 lblMemberDisplayName, 6
     * menuButton; 0 is the root LinearLayout; localFieldCount 0 means no observed fields.
     */
    private PeopleListRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageButton) bindings[5]
            , (ImageView) bindings[4]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[1]
            , (ImageButton) bindings[6]
            );
        // The tag-located views have their binding tags cleared once they are found; the id-found
        // views need no such step.
        this.labelDomain.setTag(null);
        this.lblMemberAvailable.setTag(null);
        this.lblMemberDisplayName.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first executeBindings, so the views get their scaled sizes even if the
        // variable is never set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 0x2 alone is enough: executeBindings tests mask 0x3, so a full invalidate
                // re-applies the bindings just as a variable change does.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the id of the interfaceScalePercent variable
        if (1 == variableId) {
            // A value that is not an Integer makes the cast throw ClassCastException; null passes
            // through and is bound as 0.
            setInterfaceScalePercent((Integer) variable);
        }
        else {
            // Unknown variable ids leave the binding untouched and return false.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setInterfaceScalePercent(@Nullable Integer InterfaceScalePercent) {
        this.mInterfaceScalePercent = InterfaceScalePercent;
        synchronized(this) {
            // OR keeps any pending flag; after invalidateAll left 0x2, this gives 0x3.
            mDirtyFlags |= 0x1L;
        }
        // Reports the change to property listeners; requestRebind schedules executeBindings rather
        // than running it at once.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, since the constructor passes a count of 0, so a field change
        // never requires a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing in one locked step means a setter call made during the bind sets a
        // fresh flag and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Integer interfaceScalePercent = mInterfaceScalePercent;
        // Stays 0 when the variable is null, so before any setter call the first bind passes 0 to
        // the scaling adapters.
        int interfaceScalePercentInt = 0;

        // Example: after setInterfaceScalePercent(120), flags are 0x1 and 0x1 & 0x3 is non-zero,
        // so 120 is read and applied; with flags 0 no view is touched.
        if ((dirtyFlags & 0x3L) != 0) {
                if (interfaceScalePercent != null) {
                    // read interfaceScalePercent.intValue()
                    interfaceScalePercentInt = interfaceScalePercent.intValue();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            DataBindingAdaptersKt.scaleTextSize(this.labelDomain, interfaceScalePercentInt);
            DataBindingAdaptersKt.scaleTextSize(this.lblMemberAvailable, interfaceScalePercentInt);
            DataBindingAdaptersKt.scaleTextSize(this.lblMemberDisplayName, interfaceScalePercentInt);
            DataBindingAdaptersKt.scaleLayoutHeight(this.mboundView0, interfaceScalePercentInt);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): interfaceScalePercent
        flag 1 (0x2L): null
    flag mapping end*/
}
