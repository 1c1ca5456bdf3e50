/*
 * Binds three views from an inflated layout onto a ListFragment's fields, and unbind later clears
 * them. The constructor needs the layout already in source, since each lookup searches it; unbind
 * works once, and a second call throws.
 */
package com.fenletix.packking.fragment;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenletix.packking.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class ListFragment_ViewBinding implements Unbinder {
    private ListFragment target;

    public ListFragment_ViewBinding(ListFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view has another type; the quoted field
        // name goes into that error message.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
        target.emptyText = Utils.findRequiredViewAsType(source, R.id.emptyTextWithIcon, "field 'emptyText'", RelativeLayout.class);
        target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", CircularProgressView.class);
    }

    @Override
    public void unbind() {
        ListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.emptyText = null;
        target.progressView = null;
    }
}
