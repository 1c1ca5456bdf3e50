/*
 * Connects BackupActivity's annotated view fields to views in its layout and routes the restore
 * and backup button clicks to restore and uploadBackup. unbind reverses it, clearing the fields
 * and detaching both click listeners.
 */
package com.fenletix.packking.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fenletix.packking.R;

public class BackupActivity_ViewBinding implements Unbinder {
  private BackupActivity target;

  /**
   * These fields keep the two clickable views so unbind can remove their listeners.
   */
  private View view2131296649;

  private View view2131296358;

  public BackupActivity_ViewBinding(BackupActivity target) {
    // The window's decor view serves as the root that all lookups search.
    this(target, target.getWindow().getDecorView());
  }

  public BackupActivity_ViewBinding(final BackupActivity target, View source) {
    this.target = target;

    View view;
    target.tvBackupInfo = Utils.findRequiredViewAsType(source, R.id.lastBackupInfo, "field 'tvBackupInfo'", TextView.class);
    target.tvRestoreInfo = Utils.findRequiredViewAsType(source, R.id.restoreInfo, "field 'tvRestoreInfo'", TextView.class);
    // findRequiredView throws if the id is absent, and the description text is used in that error
    // message.
    view = Utils.findRequiredView(source, R.id.restoreButton, "field 'restoreButton' and method 'restore'");
    target.restoreButton = Utils.castView(view, R.id.restoreButton, "field 'restoreButton'", Button.class);
    view2131296649 = view;
    // A debouncing listener filters repeated taps, so one tap runs restore once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.restore();
      }
    });
    view = Utils.findRequiredView(source, R.id.backupButton, "field 'backupButton' and method 'uploadBackup'");
    target.backupButton = Utils.castView(view, R.id.backupButton, "field 'backupButton'", Button.class);
    view2131296358 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.uploadBackup();
      }
    });
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BackupActivity target = this.target;
    // A second unbind throws, because the target has already been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvBackupInfo = null;
    target.tvRestoreInfo = null;
    target.restoreButton = null;
    target.backupButton = null;
    target.toolbar = null;

    view2131296649.setOnClickListener(null);
    view2131296649 = null;
    view2131296358.setOnClickListener(null);
    view2131296358 = null;
  }
}
