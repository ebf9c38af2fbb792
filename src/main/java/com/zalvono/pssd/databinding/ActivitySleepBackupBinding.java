/*
 * Wraps the activity_sleep_backup layout, a ConstraintLayout screen with a black mask view, an
 * exit button text, a BeeCircleProgressView inside its own container, and four status and
 * countdown texts. Callers inflate it, optionally attaching it to a parent, and bind then fetches
 * the seven children by id in a fixed order before building the binding. The root itself is also
 * exposed as rootLayout, so getRoot and rootLayout return the same object.
 */
package com.zalvono.pssd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.pssd.R;
import com.zalvono.pssd.old.thirdparty.sectorprogressview.BeeCircleProgressView;

public final class ActivitySleepBackupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed only as View, so callers get no widget-specific methods on the mask without casting.
   */
  @NonNull
  public final View blackMask;

  @NonNull
  public final TextView btnExit;

  @NonNull
  public final BeeCircleProgressView progressBackup;

  @NonNull
  public final ConstraintLayout progressBackupContainer;

  /**
   * Same object as rootView, stored under a second name rather than found by a lookup.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView tvBackupStatus;

  @NonNull
  public final TextView tvDimCountDown;

  @NonNull
  public final TextView tvDimDescription;

  @NonNull
  public final TextView tvStatusDetail;

  private ActivitySleepBackupBinding(@NonNull ConstraintLayout rootView, @NonNull View blackMask,
      @NonNull TextView btnExit, @NonNull BeeCircleProgressView progressBackup,
      @NonNull ConstraintLayout progressBackupContainer, @NonNull ConstraintLayout rootLayout,
      @NonNull TextView tvBackupStatus, @NonNull TextView tvDimCountDown,
      @NonNull TextView tvDimDescription, @NonNull TextView tvStatusDetail) {
    this.rootView = rootView;
    this.blackMask = blackMask;
    this.btnExit = btnExit;
    this.progressBackup = progressBackup;
    this.progressBackupContainer = progressBackupContainer;
    this.rootLayout = rootLayout;
    this.tvBackupStatus = tvBackupStatus;
    this.tvDimCountDown = tvDimCountDown;
    this.tvDimDescription = tvDimDescription;
    this.tvStatusDetail = tvStatusDetail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySleepBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySleepBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sleep_backup, parent, false);
    // Requires parent to be non-null when attachToParent is true; otherwise addView is called on
    // null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySleepBackupBinding bind(@NonNull View rootView) {
    // Leaving the block early means the view with the current id is missing.
    int id;
    missingId: {
      id = R.id.black_mask;
      View blackMask = ViewBindings.findChildViewById(rootView, id);
      if (blackMask == null) {
        break missingId;
      }

      id = R.id.btn_exit;
      TextView btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.progress_backup;
      // findChildViewById casts to the declared type, so a view with this id but a different class
      // fails here with a ClassCastException rather than reaching the throw below.
      BeeCircleProgressView progressBackup = ViewBindings.findChildViewById(rootView, id);
      if (progressBackup == null) {
        break missingId;
      }

      id = R.id.progress_backup_container;
      ConstraintLayout progressBackupContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressBackupContainer == null) {
        break missingId;
      }

      // No lookup or null check happens here: the root is reused by cast, so this entry can never
      // be the one reported as missing.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.tv_backup_status;
      TextView tvBackupStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupStatus == null) {
        break missingId;
      }

      id = R.id.tv_dim_count_down;
      TextView tvDimCountDown = ViewBindings.findChildViewById(rootView, id);
      if (tvDimCountDown == null) {
        break missingId;
      }

      id = R.id.tv_dim_description;
      TextView tvDimDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDimDescription == null) {
        break missingId;
      }

      id = R.id.tv_status_detail;
      TextView tvStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusDetail == null) {
        break missingId;
      }

      return new ActivitySleepBackupBinding((ConstraintLayout) rootView, blackMask, btnExit,
          progressBackup, progressBackupContainer, rootLayout, tvBackupStatus, tvDimCountDown,
          tvDimDescription, tvStatusDetail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported; if both the mask and the exit button were absent,
    // the message would name the mask, since it is checked first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
