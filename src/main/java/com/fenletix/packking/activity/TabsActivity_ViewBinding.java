/*
 * The constructor fills the tab screen's fields for the spinner, FAB, ad banner, view pager, tabs,
 * toolbar and upgrade view. Two of these views also get debounced click handlers, with the FAB
 * calling createIngredient and the upgrade view calling upgradeAd. unbind nulls every field,
 * detaches both listeners and may run only once.
 */
package com.fenletix.packking.activity;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenletix.packking.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Finds TabsActivity's views by id and sends clicks on the FAB and the upgrade banner to
 * createIngredient() and upgradeAd().
 */
public class TabsActivity_ViewBinding implements Unbinder {
  private TabsActivity target;

  private View viewFab;

  /**
   * Holds the same view as the activity's mUpgradeView, so unbind can detach the listener.
   */
  private View viewUpgrade;

  public TabsActivity_ViewBinding(TabsActivity target) {
    // Defaults the search root to the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public TabsActivity_ViewBinding(final TabsActivity target, View source) {
    this.target = target;

    View view;
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", CircularProgressView.class);
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'createIngredient'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    viewFab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createIngredient();
      }
    });
    // The ad banner is only stored here, and clicks on it are not routed through this binding.
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Here the upgrade view itself is both the stored field and the click target, unlike the
    // overview, where a separate upgradeAd view takes the click.
    view = Utils.findRequiredView(source, R.id.upgradeView, "field 'mUpgradeView' and method 'upgradeAd'");
    target.mUpgradeView = Utils.castView(view, R.id.upgradeView, "field 'mUpgradeView'", RelativeLayout.class);
    viewUpgrade = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.upgradeAd();
      }
    });
  }

  /**
   * The null check on target makes a second unbind throw instead of clearing twice.
   */
  @Override
  public void unbind() {
    TabsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressView = null;
    target.fab = null;
    target.mAdView = null;
    target.viewPager = null;
    target.tabLayout = null;
    target.toolbar = null;
    target.mUpgradeView = null;

    viewFab.setOnClickListener(null);
    viewFab = null;
    viewUpgrade.setOnClickListener(null);
    viewUpgrade = null;
  }
}
