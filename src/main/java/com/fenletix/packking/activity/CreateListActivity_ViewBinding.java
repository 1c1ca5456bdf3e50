/*
 * Connects CreateListActivity's annotated fields to views in its layout and routes four clicks to
 * their handlers: completing the form, picking a date, choosing laundry days and deleting. Each
 * lookup throws if its id is missing, so layout and fields must match. unbind nulls every field,
 * detaches the four listeners and may run only once.
 */
package com.fenletix.packking.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenletix.packking.R;
import com.fenletix.packking.helper.SelectGridView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class CreateListActivity_ViewBinding implements Unbinder {
  private CreateListActivity target;

  /**
   * Each of these four fields keeps one clickable view so unbind can detach its listener. They
   * hold, in order, the completed, date, laundry-days and delete buttons.
   */
  private View view2131296508;

  private View view2131296386;

  private View view2131296372;

  private View view2131296456;

  public CreateListActivity_ViewBinding(CreateListActivity target) {
    // The window's decor view serves as the root that all lookups search.
    this(target, target.getWindow().getDecorView());
  }

  public CreateListActivity_ViewBinding(final CreateListActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The view is found first, then cast to Button. The description text names both the field and
    // the method in any error.
    view = Utils.findRequiredView(source, R.id.formCompletedButton, "field 'completedButton' and method 'createList'");
    target.completedButton = Utils.castView(view, R.id.formCompletedButton, "field 'completedButton'", Button.class);
    view2131296508 = view;
    // Debouncing filters repeated taps, so one tap creates the list only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createList();
      }
    });
    target.promptTitle = Utils.findRequiredViewAsType(source, R.id.etPromptTitle, "field 'promptTitle'", EditText.class);
    view = Utils.findRequiredView(source, R.id.buttonDate, "field 'dateButton' and method 'showDatePickerDialog'");
    target.dateButton = Utils.castView(view, R.id.buttonDate, "field 'dateButton'", Button.class);
    view2131296386 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // This is the only handler here that receives the clicked view as an argument; the others
        // take none.
        target.showDatePickerDialog(p0);
      }
    });
    // These five grid views are bound by type only and get no click wiring here.
    target.gvWeather = Utils.findRequiredViewAsType(source, R.id.gridviewWeather, "field 'gvWeather'", SelectGridView.class);
    target.gvTransport = Utils.findRequiredViewAsType(source, R.id.gridviewTransport, "field 'gvTransport'", SelectGridView.class);
    target.gvSex = Utils.findRequiredViewAsType(source, R.id.gridviewSex, "field 'gvSex'", SelectGridView.class);
    target.gvActivities = Utils.findRequiredViewAsType(source, R.id.gridviewActivities, "field 'gvActivities'", SelectGridView.class);
    target.gvCustomTopics = Utils.findRequiredViewAsType(source, R.id.gridviewCustomTopics, "field 'gvCustomTopics'", SelectGridView.class);
    // The checkbox and the laundry layout and texts are bound without listeners.
    target.cbLaundry = Utils.findRequiredViewAsType(source, R.id.cbLaundry, "field 'cbLaundry'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btLaundryDays, "field 'btLaundryDays' and method 'onClickLaundryDays'");
    target.btLaundryDays = Utils.castView(view, R.id.btLaundryDays, "field 'btLaundryDays'", Button.class);
    view2131296372 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Tapping the laundry-days button runs onClickLaundryDays with no arguments.
        target.onClickLaundryDays();
      }
    });
    target.rlLaundry = Utils.findRequiredViewAsType(source, R.id.laundry, "field 'rlLaundry'", RelativeLayout.class);
    target.tvLaundryAfterPart1 = Utils.findRequiredViewAsType(source, R.id.tvLaundryAfterPart1, "field 'tvLaundryAfterPart1'", TextView.class);
    target.tvLaundryAfterPart2 = Utils.findRequiredViewAsType(source, R.id.tvLaundryAfterPart2, "field 'tvLaundryAfterPart2'", TextView.class);
    // The progress view is bound by type from the library class.
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", CircularProgressView.class);
    view = Utils.findRequiredView(source, R.id.deleteButton, "field 'deleteButton' and method 'onClickDeleteButton'");
    target.deleteButton = Utils.castView(view, R.id.deleteButton, "field 'deleteButton'", Button.class);
    view2131296456 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Tapping delete runs onClickDeleteButton with no arguments.
        target.onClickDeleteButton();
      }
    });
  }

  @Override
  public void unbind() {
    CreateListActivity target = this.target;
    // A second unbind throws, because the target has already been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.completedButton = null;
    target.promptTitle = null;
    target.dateButton = null;
    target.gvWeather = null;
    target.gvTransport = null;
    target.gvSex = null;
    target.gvActivities = null;
    target.gvCustomTopics = null;
    target.cbLaundry = null;
    target.btLaundryDays = null;
    target.rlLaundry = null;
    target.tvLaundryAfterPart1 = null;
    target.tvLaundryAfterPart2 = null;
    target.progressView = null;
    target.deleteButton = null;

    // Listeners are detached before the references are dropped, so the views no longer call back
    // into the activity.
    view2131296508.setOnClickListener(null);
    view2131296508 = null;
    view2131296386.setOnClickListener(null);
    view2131296386 = null;
    view2131296372.setOnClickListener(null);
    view2131296372 = null;
    view2131296456.setOnClickListener(null);
    view2131296456 = null;
  }
}
