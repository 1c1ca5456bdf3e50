/*
 * The constructor binds the overview's list, empty state, progress spinner, toolbar and upgrade
 * view into the activity's fields. It also wires three debounced click handlers. The FAB and the
 * big button are both stored on the activity and clickable, while the upgradeAd view is kept only
 * privately for its listener. unbind clears the fields and listeners once and throws if called
 * again.
 */
package com.fenletix.packking.activity;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenletix.packking.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Finds ListOverviewActivity's views by id and sends clicks on the FAB, the big button and the
 * upgrade banner to onFabButtonClick(), onBigButtonClick() and upgradeAd().
 */
public class ListOverviewActivity_ViewBinding implements Unbinder {
  private ListOverviewActivity target;

  /**
   * Private copies exist only so unbind can remove the listeners, including the upgradeAd view,
   * which has no activity field.
   */
  private View viewFab;

  private View viewButton;

  private View viewUpgradeAd;

  public ListOverviewActivity_ViewBinding(ListOverviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ListOverviewActivity_ViewBinding(final ListOverviewActivity target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    // A single lookup of the FAB both fills the field and receives onFabButtonClick.
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'onFabButtonClick'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    viewFab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabButtonClick();
      }
    });
    // emptyTextWithIcon and mUpgradeView are only stored, without click handlers here.
    target.emptyTextWithIcon = Utils.findRequiredViewAsType(source, R.id.emptyTextWithIcon, "field 'emptyTextWithIcon'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.button, "field 'button' and method 'onBigButtonClick'");
    target.button = Utils.castView(view, R.id.button, "field 'button'", Button.class);
    viewButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigButtonClick();
      }
    });
    target.mUpgradeView = Utils.findRequiredViewAsType(source, R.id.upgradeView, "field 'mUpgradeView'", RelativeLayout.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", CircularProgressView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Clicks come from R.id.upgradeAd, a different view from the upgradeView stored in
    // mUpgradeView just above.
    view = Utils.findRequiredView(source, R.id.upgradeAd, "method 'upgradeAd'");
    viewUpgradeAd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.upgradeAd();
      }
    });
  }

  /**
   * Clears the target first, so a second call hits the IllegalStateException instead of touching
   * null views.
   */
  @Override
  public void unbind() {
    ListOverviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.fab = null;
    target.emptyTextWithIcon = null;
    target.button = null;
    target.mUpgradeView = null;
    target.progressView = null;
    target.toolbar = null;

    // The anonymous listeners hold the activity, so they are removed before the references are
    // dropped.
    viewFab.setOnClickListener(null);
    viewFab = null;
    viewButton.setOnClickListener(null);
    viewButton = null;
    viewUpgradeAd.setOnClickListener(null);
    viewUpgradeAd = null;
  }
}
