/*
 * Links each view field of the ingredients list's row holder to a view found by id in the row
 * layout, and clears those links again on unbind. Every lookup is optional, so one holder type can
 * be bound to layouts that hold only some of the ids. Only the fields whose ids exist in the
 * inflated layout are set; the rest stay null. The binding keeps its target until unbind, which
 * may run once.
 */
package com.fenletix.packking.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenletix.packking.R;
import com.google.android.gms.ads.AdView;

public class IngredientsAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept so unbind can clear the same holder; it becomes null after the first unbind, which is how
   * a repeated call is detected.
   */
  private IngredientsAdapter.ViewHolder target;

  public IngredientsAdapter$ViewHolder_ViewBinding(IngredientsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // An id missing from the inflated layout leaves the field null instead of throwing; the quoted
    // text only names the field in error messages.
    target.doneCheckbox = Utils.findOptionalViewAsType(source, R.id.ingredientCheckbox, "field 'doneCheckbox'", CheckBox.class);
    target.plusCheckbox = Utils.findOptionalViewAsType(source, R.id.ingredientPlusCheckbox, "field 'plusCheckbox'", CheckBox.class);
    target.mLinearLayout = Utils.findOptionalViewAsType(source, R.id.ingredientItem, "field 'mLinearLayout'", LinearLayout.class);
    target.mNotesPin = Utils.findOptionalViewAsType(source, R.id.ingredientNotes, "field 'mNotesPin'", ImageView.class);
    target.mBuyPin = Utils.findOptionalViewAsType(source, R.id.ingredientBuyStatus, "field 'mBuyPin'", ImageView.class);
    target.titleTextView = Utils.findOptionalViewAsType(source, R.id.ingredientTitle, "field 'titleTextView'", TextView.class);
    target.amountNeededTextView = Utils.findOptionalViewAsType(source, R.id.ingredientAmountNeeded, "field 'amountNeededTextView'", TextView.class);
    target.options = Utils.findOptionalViewAsType(source, R.id.ingredientOptions, "field 'options'", RelativeLayout.class);
    target.headerDrawable = Utils.findOptionalViewAsType(source, R.id.headerDrawable, "field 'headerDrawable'", ImageView.class);
    target.headerTextView = Utils.findOptionalViewAsType(source, R.id.headerTitle, "field 'headerTextView'", TextView.class);
    target.mAdView = Utils.findOptionalViewAsType(source, R.id.ingredientAdView, "field 'mAdView'", AdView.class);
    target.mAdviseLayout = Utils.findOptionalViewAsType(source, R.id.adviseItem, "field 'mAdviseLayout'", LinearLayout.class);
    target.adviseTitle = Utils.findOptionalViewAsType(source, R.id.adviseTitle, "field 'adviseTitle'", TextView.class);
    target.adviseText = Utils.findOptionalViewAsType(source, R.id.adviseText, "field 'adviseText'", TextView.class);
  }

  @Override
  public void unbind() {
    IngredientsAdapter.ViewHolder target = this.target;
    // A second call throws, because the first one already nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing each field drops the holder's references to the views of its row.
    target.doneCheckbox = null;
    target.plusCheckbox = null;
    target.mLinearLayout = null;
    target.mNotesPin = null;
    target.mBuyPin = null;
    target.titleTextView = null;
    target.amountNeededTextView = null;
    target.options = null;
    target.headerDrawable = null;
    target.headerTextView = null;
    target.mAdView = null;
    target.mAdviseLayout = null;
    target.adviseTitle = null;
    target.adviseText = null;
  }
}
