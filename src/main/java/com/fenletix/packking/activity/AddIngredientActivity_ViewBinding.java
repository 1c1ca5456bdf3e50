/*
 * Connects AddIngredientActivity's view fields to the views with the matching ids under a root
 * view and routes clicks on the two quantity icons to onClickMinus and onClickPlus. Each lookup
 * fails at bind time if a view is missing or has the wrong type. unbind clears the fields and
 * listeners and may run only once per binding.
 */
package com.fenletix.packking.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenletix.packking.R;

public class AddIngredientActivity_ViewBinding implements Unbinder {
  private AddIngredientActivity target;

  /**
   * Kept so unbind can remove the click listeners.
   */
  private View ivQuMinusView;
  private View ivQuPlusView;

  public AddIngredientActivity_ViewBinding(AddIngredientActivity target) {
    // Without an explicit root, views are searched in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AddIngredientActivity_ViewBinding(AddIngredientActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.promptTitle = Utils.findRequiredViewAsType(source, R.id.etPromptTitle, "field 'promptTitle'", EditText.class);
    target.tvShownQuantity = Utils.findRequiredViewAsType(source, R.id.tvShownQuantity, "field 'tvShownQuantity'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivQuMinus, "field 'ivQuMinus' and method 'onClickMinus'");
    target.ivQuMinus = Utils.castView(view, R.id.ivQuMinus, "field 'ivQuMinus'", ImageView.class);
    ivQuMinusView = view;
    // The debouncing listener filters rapid repeated taps, so one quick double tap on minus does
    // not reach onClickMinus twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMinus();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivQuPlus, "field 'ivQuPlus' and method 'onClickPlus'");
    target.ivQuPlus = Utils.castView(view, R.id.ivQuPlus, "field 'ivQuPlus'", ImageView.class);
    ivQuPlusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPlus();
      }
    });
    target.promptCategory = Utils.findRequiredViewAsType(source, R.id.spinnerCategory, "field 'promptCategory'", Spinner.class);
    target.promptTopic = Utils.findRequiredViewAsType(source, R.id.spinnerTopic, "field 'promptTopic'", Spinner.class);
    target.promptBag = Utils.findRequiredViewAsType(source, R.id.spinnerBag, "field 'promptBag'", Spinner.class);
  }

  @Override
  public void unbind() {
    AddIngredientActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.promptTitle = null;
    target.tvShownQuantity = null;
    target.ivQuMinus = null;
    target.ivQuPlus = null;
    target.promptCategory = null;
    target.promptTopic = null;
    target.promptBag = null;

    // Removing the listeners stops the icons from keeping the activity reachable after unbinding.
    ivQuMinusView.setOnClickListener(null);
    ivQuMinusView = null;
    ivQuPlusView.setOnClickListener(null);
    ivQuPlusView = null;
  }
}
