/*
 * Implements the basic group binding. The public constructor gathers the layout's views into a
 * 22-slot array with mapBindings, passes them to the base constructor and marks everything dirty.
 * Setting the scale percent flags it as changed and requests a rebind. executeBindings later reads
 * and clears the flags and, if either flag is set, applies the percentage to five text views and
 * two selection rows. mDirtyFlags is shared state, guarded by synchronized(this) in every method
 * that reads or writes it.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wt.poclite.ui.R;

public class BasicGroupActivityBindingImpl extends BasicGroupActivityBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array, slots 11 to 21. Slots 0 to 10 do
        // not appear in this map, but the constructor reads them too.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.managedTakeover, 11);
        sViewsWithIds.put(R.id.selectGroupPrev, 12);
        sViewsWithIds.put(R.id.groupNameArea, 13);
        sViewsWithIds.put(R.id.selectGroupNext, 14);
        sViewsWithIds.put(R.id.selectUserPrev, 15);
        sViewsWithIds.put(R.id.userDisplayName, 16);
        sViewsWithIds.put(R.id.userTimer, 17);
        sViewsWithIds.put(R.id.imgMemberOnline, 18);
        sViewsWithIds.put(R.id.userTexts, 19);
        sViewsWithIds.put(R.id.selectUserNext, 20);
        sViewsWithIds.put(R.id.loginState, 21);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView1;
    /**
     * Nullable: set only when slot 9 holds a view (slot 10 for mboundView12).
     */
    @Nullable
    private final com.wt.poclite.ui.databinding.ToolbarBinding mboundView11;
    @Nullable
    private final com.wt.poclite.ui.databinding.ContainerFrameBinding mboundView12;

    public BasicGroupActivityBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 22 is the highest slot index, 21, plus one; the filled array then goes to the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private BasicGroupActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order; for example,
        // groupDisplayName is slot 3 while groupNameArea is slot 13. Slot 11, managedTakeover, is
        // wrapped in ManagedTakeoverSendBinding when present and passed as null otherwise.
        super(bindingComponent, root, 0
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[13]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[21]
            , (bindings[11] != null) ? com.wt.poclite.ui.databinding.ManagedTakeoverSendBinding.bind((android.view.View) bindings[11]) : null
            , (android.widget.ImageButton) bindings[14]
            , (android.widget.ImageButton) bindings[12]
            , (android.widget.ImageButton) bindings[20]
            , (android.widget.ImageButton) bindings[15]
            , (android.widget.RelativeLayout) bindings[16]
            , (android.widget.TextView) bindings[7]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[6]
            , (android.widget.RelativeLayout) bindings[19]
            , (android.widget.TextView) bindings[17]
            );
        // Views in slots 0 to 8 have their tags reset to null after mapping; views found by id are
        // left as they are.
        this.drawerLayout.setTag(null);
        this.groupDisplayName.setTag(null);
        this.groupSelectionRow.setTag(null);
        this.groupTimer.setTag(null);
        this.homeGroupIndicator.setTag(null);
        this.lblMemberAvailable.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView11 = (bindings[9] != null) ? com.wt.poclite.ui.databinding.ToolbarBinding.bind((android.view.View) bindings[9]) : null;
        this.mboundView12 = (bindings[10] != null) ? com.wt.poclite.ui.databinding.ContainerFrameBinding.bind((android.view.View) bindings[10]) : null;
        this.userDisplayNameText.setTag(null);
        this.userSelectionRow.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // This overwrites rather than ORs. mDirtyFlags starts as all ones from its initializer and
        // becomes 0x2 here. Since 0x2 & 0x3 is nonzero, the first executeBindings applies the
        // scale, with a null percent unboxed as 0.
        synchronized(this) {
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
        // Any other variable id returns false, meaning it is not handled here. A value that is not
        // an Integer throws ClassCastException at the cast.
        boolean variableSet = true;
        // 1 is the binding id of interfaceScalePercent
        if (1 == variableId) {
            setInterfaceScalePercent((java.lang.Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setInterfaceScalePercent(@Nullable java.lang.Integer InterfaceScalePercent) {
        this.mInterfaceScalePercent = InterfaceScalePercent;
        // Bit 0x1 makes the next executeBindings apply the new value. notifyPropertyChanged(1)
        // reports the change under the same id 1 that setVariable uses.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because the base was given 0 local fields, so there are no observed fields
        // whose changes could need a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock, so a flag set during this pass stays
        // set for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Integer interfaceScalePercent = mInterfaceScalePercent;
        int androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent = 0;

        // safeUnbox turns a null percent into 0, so the adapters always get an int; for example,
        // an unset percent gives 0 and a stored 120 gives 120.
        if ((dirtyFlags & 0x3L) != 0) {



                // read ViewDataBinding.safeUnbox(interfaceScalePercent)
                androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent = androidx.databinding.ViewDataBinding.safeUnbox(interfaceScalePercent);
        }
        // Mask 0x3 covers both the percent flag and the invalidate-all flag, so all seven views
        // are updated after either one.
        if ((dirtyFlags & 0x3L) != 0) {

            com.wt.poclite.model.DataBindingAdaptersKt.scaleTextSize(this.groupDisplayName, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            com.wt.poclite.model.DataBindingAdaptersKt.scaleLayoutHeight(this.groupSelectionRow, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            com.wt.poclite.model.DataBindingAdaptersKt.scaleTextSize(this.groupTimer, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            com.wt.poclite.model.DataBindingAdaptersKt.scaleTextSize(this.homeGroupIndicator, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            com.wt.poclite.model.DataBindingAdaptersKt.scaleTextSize(this.lblMemberAvailable, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            com.wt.poclite.model.DataBindingAdaptersKt.scaleTextSize(this.userDisplayNameText, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
            com.wt.poclite.model.DataBindingAdaptersKt.scaleLayoutHeight(this.userSelectionRow, androidxDatabindingViewDataBindingSafeUnboxInterfaceScalePercent);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): interfaceScalePercent
        flag 1 (0x2L): null
    flag mapping end*/
}
