/*
 * The constructor looks up every view under the given root and either stores it into an activity
 * field, keeps it privately for a click listener, or both. For views that are both, one lookup is
 * cast to the field type and also gets the listener. unbind reverses this exactly once: it clears
 * the activity's fields, detaches every listener and drops the private references, and a second
 * call throws.
 */
package com.fenletix.packking.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenletix.packking.R;

/**
 * Finds IngredientDetailActivity's views by id and sends clicks on the title, the amount and the
 * shown category, topic, bag, notes and emoji to their edit methods.
 */
public class IngredientDetailActivity_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which doubles as the marker that the bindings are already cleared.
   */
  private IngredientDetailActivity target;
  /**
   * The title and amount views are kept only here, so unbind can detach their listeners, since the
   * activity holds no field for them.
   */
  private View view_tv_title;
  private View view_tv_neededAmount;
  private View view_tvShownCategory;
  private View view_tvShownTopic;
  private View view_tvShownBag;
  private View view_tvShownNotes;
  private View view_tvShownEmoji;

  /**
   * With the decor view as the root, views anywhere in the activity's window can be found.
   */
  public IngredientDetailActivity_ViewBinding(IngredientDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * target is final because each anonymous listener captures it. The quoted strings name the field
   * or method and only describe the view in the error raised when a required id is missing.
   */
  public IngredientDetailActivity_ViewBinding(final IngredientDetailActivity target, View source) {
    this.target = target;

    View view;
    // The amount field is the shown amount (tvShownNeededAmount), while clicks are taken by a
    // different view, tv_neededAmount, below.
    target.tvNeededAmount = Utils.findRequiredViewAsType(source, R.id.tvShownNeededAmount, "field 'tvNeededAmount'", TextView.class);
    target.cbShopping = Utils.findRequiredViewAsType(source, R.id.cbShopping, "field 'cbShopping'", CheckBox.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.tv_title, "method 'editName'");
    view_tv_title = view;
    // The debouncing listener swallows clicks that follow in quick succession, so a double tap
    // runs editName once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editName();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_neededAmount, "method 'onClickNeededAmount'");
    view_tv_neededAmount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNeededAmount();
      }
    });
    // One lookup serves both the tvCategory field and the click handler, and the following views
    // repeat this pattern.
    view = Utils.findRequiredView(source, R.id.tvShownCategory, "field 'tvCategory' and method 'onClickCategory'");
    target.tvCategory = Utils.castView(view, R.id.tvShownCategory, "field 'tvCategory'", TextView.class);
    view_tvShownCategory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCategory();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvShownTopic, "field 'tvTopic' and method 'onClickTopic'");
    target.tvTopic = Utils.castView(view, R.id.tvShownTopic, "field 'tvTopic'", TextView.class);
    view_tvShownTopic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTopic();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvShownBag, "field 'tvBag' and method 'onClickBag'");
    target.tvBag = Utils.castView(view, R.id.tvShownBag, "field 'tvBag'", TextView.class);
    view_tvShownBag = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBag();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvShownNotes, "field 'tvNotes' and method 'onClickNotes'");
    target.tvNotes = Utils.castView(view, R.id.tvShownNotes, "field 'tvNotes'", TextView.class);
    view_tvShownNotes = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNotes();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvShownEmoji, "field 'tvEmoji' and method 'onClickEmoji'");
    target.tvEmoji = Utils.castView(view, R.id.tvShownEmoji, "field 'tvEmoji'", TextView.class);
    view_tvShownEmoji = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEmoji();
      }
    });
  }

  @Override
  public void unbind() {
    IngredientDetailActivity target = this.target;
    // The target is read into a local and the field cleared before the views are touched, so a
    // repeated unbind fails fast on the check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references lets the activity release its views. Any use of these fields
    // after unbind sees null.
    target.tvNeededAmount = null;
    target.cbShopping = null;
    target.toolbar = null;
    target.tvCategory = null;
    target.tvTopic = null;
    target.tvBag = null;
    target.tvNotes = null;
    target.tvEmoji = null;

    // Each listener captures target, so it is detached as well as forgotten.
    view_tv_title.setOnClickListener(null);
    view_tv_title = null;
    view_tv_neededAmount.setOnClickListener(null);
    view_tv_neededAmount = null;
    view_tvShownCategory.setOnClickListener(null);
    view_tvShownCategory = null;
    view_tvShownTopic.setOnClickListener(null);
    view_tvShownTopic = null;
    view_tvShownBag.setOnClickListener(null);
    view_tvShownBag = null;
    view_tvShownNotes.setOnClickListener(null);
    view_tvShownNotes = null;
    view_tvShownEmoji.setOnClickListener(null);
    view_tvShownEmoji = null;
  }
}
