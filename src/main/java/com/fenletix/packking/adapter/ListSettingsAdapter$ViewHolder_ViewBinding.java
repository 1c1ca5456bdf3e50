/*
 * Connects the ListSettingsAdapter.ViewHolder fields to the views of one inflated row, and
 * releases them again. The constructor looks up each field by its view id inside the row. unbind
 * clears those fields exactly once. ButterKnife.bind in the holder's constructor creates this
 * binding.
 */
package com.fenletix.packking.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenletix.packking.R;

public class ListSettingsAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * This is the holder whose fields are filled in. It is set to null by unbind, and that null
   * marks the binding as already cleared.
   */
  private ListSettingsAdapter.ViewHolder target;

  public ListSettingsAdapter$ViewHolder_ViewBinding(ListSettingsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Optional lookups return null instead of throwing when an id is absent, so a row layout that
    // lacks some of these views still binds, and those fields stay null.
    target.mTitle = Utils.findOptionalViewAsType(source, R.id.settingsTitle, "field 'mTitle'", TextView.class);
    target.mDescription = Utils.findOptionalViewAsType(source, R.id.settingsDescription, "field 'mDescription'", TextView.class);
    target.mCheckStatuses = Utils.findOptionalViewAsType(source, R.id.checkStatuses, "field 'mCheckStatuses'", TextView.class);
    target.mListsettingsLayout = Utils.findOptionalViewAsType(source, R.id.listsettingsItem, "field 'mListsettingsLayout'", LinearLayout.class);
    target.mAdviseLayout = Utils.findOptionalViewAsType(source, R.id.adviseItem, "field 'mAdviseLayout'", LinearLayout.class);
    target.mProgressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.headerDrawable = Utils.findOptionalViewAsType(source, R.id.headerDrawable, "field 'headerDrawable'", ImageView.class);
    target.headerTextView = Utils.findOptionalViewAsType(source, R.id.headerTitle, "field 'headerTextView'", TextView.class);
    target.adviseTitle = Utils.findOptionalViewAsType(source, R.id.adviseTitle, "field 'adviseTitle'", TextView.class);
    target.adviseText = Utils.findOptionalViewAsType(source, R.id.adviseText, "field 'adviseText'", TextView.class);
  }

  @Override
  public void unbind() {
    ListSettingsAdapter.ViewHolder target = this.target;
    // A second call fails here because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the holder's references to the row's views.
    target.mTitle = null;
    target.mDescription = null;
    target.mCheckStatuses = null;
    target.mListsettingsLayout = null;
    target.mAdviseLayout = null;
    target.mProgressBar = null;
    target.headerDrawable = null;
    target.headerTextView = null;
    target.adviseTitle = null;
    target.adviseText = null;
  }
}
