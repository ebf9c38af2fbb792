/*
 * Wraps the fragment_backup_progress layout, a LinearLayout showing backup state: a status
 * description block, a converting progress bar with a mask view, error and upload status icons, a
 * photo preview inside its own container, two status texts and a file upload ProgressBar. Callers
 * inflate it, optionally attaching it to a parent, and bind then resolves ten children by id in a
 * fixed order. The eleventh field, contentContainer, is the root itself. Construction happens only
 * through bind, so every public field is set whenever a binding exists.
 */
package com.zalvono.pssd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.pssd.R;

public final class FragmentBackupProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout backupStatusDescription;

  /**
   * Refers to the same LinearLayout as rootView and getRoot, not to a separate child.
   */
  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final ProgressBar convertingProgressBar;

  /**
   * Typed only as a plain View, so it offers no widget-specific methods.
   */
  @NonNull
  public final View convertingProgressMask;

  @NonNull
  public final ImageView ivBackupError;

  @NonNull
  public final ImageView ivUploadStatusIcon;

  @NonNull
  public final ImageView ivUploadingPhoto;

  @NonNull
  public final TextView tvBackupStatus;

  @NonNull
  public final TextView tvUploadStatus;

  @NonNull
  public final ProgressBar uploadFileProgress;

  @NonNull
  public final FrameLayout uploadingPhotoContainer;

  /**
   * Private, so bind is the only way to build a binding; several neighbouring parameters share a
   * type (three ImageViews, two TextViews, two ProgressBars), so swapped arguments would still
   * type-check and must be matched to the field order by hand.
   */
  private FragmentBackupProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout backupStatusDescription, @NonNull LinearLayout contentContainer,
      @NonNull ProgressBar convertingProgressBar, @NonNull View convertingProgressMask,
      @NonNull ImageView ivBackupError, @NonNull ImageView ivUploadStatusIcon,
      @NonNull ImageView ivUploadingPhoto, @NonNull TextView tvBackupStatus,
      @NonNull TextView tvUploadStatus, @NonNull ProgressBar uploadFileProgress,
      @NonNull FrameLayout uploadingPhotoContainer) {
    this.rootView = rootView;
    this.backupStatusDescription = backupStatusDescription;
    this.contentContainer = contentContainer;
    this.convertingProgressBar = convertingProgressBar;
    this.convertingProgressMask = convertingProgressMask;
    this.ivBackupError = ivBackupError;
    this.ivUploadStatusIcon = ivUploadStatusIcon;
    this.ivUploadingPhoto = ivUploadingPhoto;
    this.tvBackupStatus = tvBackupStatus;
    this.tvUploadStatus = tvUploadStatus;
    this.uploadFileProgress = uploadFileProgress;
    this.uploadingPhotoContainer = uploadingPhotoContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_backup_progress, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupProgressBinding bind(@NonNull View rootView) {
    // Leaving the block early means the view with the current id is missing.
    int id;
    missingId: {
      id = R.id.backup_status_description;
      ConstraintLayout backupStatusDescription = ViewBindings.findChildViewById(rootView, id);
      if (backupStatusDescription == null) {
        break missingId;
      }

      // No lookup or null check: the root is reused by cast, so it cannot be the view reported as
      // missing. A root that is not a LinearLayout fails here with a ClassCastException, after
      // only the status description lookup has run.
      LinearLayout contentContainer = (LinearLayout) rootView;

      id = R.id.converting_progress_bar;
      // findChildViewById searches below rootView and casts to the declared type, so a view with
      // this id but another class raises a ClassCastException instead of reaching the throw.
      ProgressBar convertingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (convertingProgressBar == null) {
        break missingId;
      }

      id = R.id.converting_progress_mask;
      View convertingProgressMask = ViewBindings.findChildViewById(rootView, id);
      if (convertingProgressMask == null) {
        break missingId;
      }

      id = R.id.iv_backup_error;
      ImageView ivBackupError = ViewBindings.findChildViewById(rootView, id);
      if (ivBackupError == null) {
        break missingId;
      }

      id = R.id.iv_upload_status_icon;
      ImageView ivUploadStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivUploadStatusIcon == null) {
        break missingId;
      }

      id = R.id.iv_uploading_photo;
      ImageView ivUploadingPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivUploadingPhoto == null) {
        break missingId;
      }

      id = R.id.tv_backup_status;
      TextView tvBackupStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupStatus == null) {
        break missingId;
      }

      id = R.id.tv_upload_status;
      TextView tvUploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadStatus == null) {
        break missingId;
      }

      id = R.id.upload_file_progress;
      ProgressBar uploadFileProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadFileProgress == null) {
        break missingId;
      }

      id = R.id.uploading_photo_container;
      FrameLayout uploadingPhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (uploadingPhotoContainer == null) {
        break missingId;
      }

      return new FragmentBackupProgressBinding((LinearLayout) rootView, backupStatusDescription,
          contentContainer, convertingProgressBar, convertingProgressMask, ivBackupError,
          ivUploadStatusIcon, ivUploadingPhoto, tvBackupStatus, tvUploadStatus, uploadFileProgress,
          uploadingPhotoContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports only the first missing id in lookup order; for example, if both the upload status
    // text and the upload file progress are absent, the message names the upload status text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
