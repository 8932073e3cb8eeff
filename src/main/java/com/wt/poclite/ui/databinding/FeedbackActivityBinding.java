package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class FeedbackActivityBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    /**
     * Each field is assigned once in the constructor and never changes; bind rejects a missing
     * view before construction, which is why all of them can be marked non-null.
     */
    @NonNull public final EditText bugDescription;
    @NonNull public final TextView iccidLabel;
    @NonNull public final TextView iccidValue;
    @NonNull public final TextView installIDValue;
    @NonNull public final TextView installIdLabel;
    @NonNull public final TextView phoneNumberLabel;
    @NonNull public final TextView phoneNumberValue;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final Button sendButton;
    @NonNull public final TextView textCopyright;
    @NonNull public final TextView txtVersion;

    /**
     * Private, so bind is the only way to obtain an instance and no instance can exist with a
     * missing view.
     */
    private FeedbackActivityBinding(@NonNull LinearLayout rootView,
                                    @NonNull EditText bugDescription,
                                    @NonNull TextView iccidLabel,
                                    @NonNull TextView iccidValue,
                                    @NonNull TextView installIDValue,
                                    @NonNull TextView installIdLabel,
                                    @NonNull TextView phoneNumberLabel,
                                    @NonNull TextView phoneNumberValue,
                                    @NonNull ProgressBar progressBar,
                                    @NonNull Button sendButton,
                                    @NonNull TextView textCopyright,
                                    @NonNull TextView txtVersion) {
        this.rootView = rootView;
        this.bugDescription = bugDescription;
        this.iccidLabel = iccidLabel;
        this.iccidValue = iccidValue;
        this.installIDValue = installIDValue;
        this.installIdLabel = installIdLabel;
        this.phoneNumberLabel = phoneNumberLabel;
        this.phoneNumberValue = phoneNumberValue;
        this.progressBar = progressBar;
        this.sendButton = sendButton;
        this.textCopyright = textCopyright;
        this.txtVersion = txtVersion;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FeedbackActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflating with no parent and no attachment; the caller must add getRoot()
        // to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FeedbackActivityBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // Passing parent with attachToRoot false lets LayoutInflater build layout params from the
        // parent without attaching, so the params match the parent even when attachment happens on
        // the next line.
        View root = inflater.inflate(R.layout.feedback_activity, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind both inflate paths share, so the required-view checks apply to inflated and
        // externally supplied trees alike.
        return bind(root);
    }

    @NonNull
    public static FeedbackActivityBinding bind(@NonNull View rootView) {
        // One variable holds the id currently being looked up, so each error message reports
        // exactly the id that failed.
        int id;
        id = R.id.bugDescription;
        // findChildViewById searches the descendants of rootView for the id and returns null when
        // none matches, which the check below turns into an exception.
        EditText bugDescription = ViewBindings.findChildViewById(rootView, id);
        if (bugDescription == null) {
            // The message carries the full resource name from getResourceName, such as the
            // package, type and entry of the missing id, so a layout that lacks the view is easy
            // to trace.
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.iccidLabel;
        TextView iccidLabel = ViewBindings.findChildViewById(rootView, id);
        if (iccidLabel == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.iccidValue;
        TextView iccidValue = ViewBindings.findChildViewById(rootView, id);
        if (iccidValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.installIDValue;
        TextView installIDValue = ViewBindings.findChildViewById(rootView, id);
        if (installIDValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.installIdLabel;
        TextView installIdLabel = ViewBindings.findChildViewById(rootView, id);
        if (installIdLabel == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.phoneNumberLabel;
        TextView phoneNumberLabel = ViewBindings.findChildViewById(rootView, id);
        if (phoneNumberLabel == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.phoneNumberValue;
        TextView phoneNumberValue = ViewBindings.findChildViewById(rootView, id);
        if (phoneNumberValue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.sendButton;
        Button sendButton = ViewBindings.findChildViewById(rootView, id);
        if (sendButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.textCopyright;
        TextView textCopyright = ViewBindings.findChildViewById(rootView, id);
        if (textCopyright == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.txtVersion;
        TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
        if (txtVersion == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // The cast throws ClassCastException if the supplied root view is not a LinearLayout.
        return new FeedbackActivityBinding((LinearLayout) rootView,
                bugDescription, iccidLabel, iccidValue, installIDValue, installIdLabel,
                phoneNumberLabel, phoneNumberValue, progressBar, sendButton, textCopyright,
                txtVersion);
    }
}
