/*
 * Wires the upgrade screen's views into UpgradeBillingActivity and undoes that wiring, in the form
 * ButterKnife.bind expects. The constructor looks up the three buy controls and the toolbar under
 * a root view, stores them in the activity's fields and routes clicks to the matching onClick
 * methods. unbind clears the fields and listeners again, using the three views kept here after the
 * activity's fields are nulled.
 */
package com.fenletix.packking.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenletix.packking.R;

public class UpgradeBillingActivity_ViewBinding implements Unbinder {
  private UpgradeBillingActivity target;

  private View buyMonthlyView;

  private View buyYearlyView;

  private View buyUnlimitedView;

  @UiThread
  public UpgradeBillingActivity_ViewBinding(UpgradeBillingActivity target) {
    // Uses the window's decor view as the lookup root, so binding must follow setContentView, as
    // onCreate does.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpgradeBillingActivity_ViewBinding(final UpgradeBillingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the ID is missing from the layout, naming the field and method;
    // castView checks the view's type the same way.
    view = Utils.findRequiredView(source, R.id.buyMonthly, "field 'buyMonthly' and method 'onClickMonthly'");
    target.buyMonthly = Utils.castView(view, R.id.buyMonthly, "field 'buyMonthly'", Button.class);
    buyMonthlyView = view;
    // DebouncingOnClickListener drops further clicks that arrive before the first one has been
    // handled, so one tap starts one billing call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMonthly();
      }
    });
    view = Utils.findRequiredView(source, R.id.buyYearly, "field 'buyYearly' and method 'onClickYearly'");
    target.buyYearly = Utils.castView(view, R.id.buyYearly, "field 'buyYearly'", Button.class);
    buyYearlyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickYearly();
      }
    });
    view = Utils.findRequiredView(source, R.id.buyUnlimited, "field 'buyUnlimited' and method 'onClickUnlimited'");
    target.buyUnlimited = Utils.castView(view, R.id.buyUnlimited, "field 'buyUnlimited'", LinearLayout.class);
    buyUnlimitedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUnlimited();
      }
    });
    // The toolbar needs only a typed lookup and has no click binding.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpgradeBillingActivity target = this.target;
    // A second unbind call throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buyMonthly = null;
    target.buyYearly = null;
    target.buyUnlimited = null;
    target.toolbar = null;

    buyMonthlyView.setOnClickListener(null);
    buyMonthlyView = null;
    buyYearlyView.setOnClickListener(null);
    buyYearlyView = null;
    buyUnlimitedView.setOnClickListener(null);
    buyUnlimitedView = null;
  }
}
