/*
 * Wraps one inflated folder-selector row layout and exposes its nine child views as typed, final
 * fields. inflate builds the view tree from the layout resource and passes it to bind. bind looks
 * up each child by ID under the root and then either constructs the binding or throws, naming the
 * first ID it could not find. Callers read the public fields directly, and a binding always refers
 * to the views it was built with.
 */
package com.zalvono.pssd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.pssd.R;
import com.zalvono.pssd.old.widget.ToggleImageView;

public final class ItemPhotoBackupFolderSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btExpend;

  @NonNull
  public final ToggleImageView check;

  @NonNull
  public final TextView count;

  @NonNull
  public final ImageView folderIcon;

  @NonNull
  public final TextView path;

  @NonNull
  public final View subfolderSpace;

  @NonNull
  public final LinearLayout subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView volumeName;

  private ItemPhotoBackupFolderSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btExpend, @NonNull ToggleImageView check, @NonNull TextView count,
      @NonNull ImageView folderIcon, @NonNull TextView path, @NonNull View subfolderSpace,
      @NonNull LinearLayout subtitle, @NonNull TextView title, @NonNull TextView volumeName) {
    this.rootView = rootView;
    this.btExpend = btExpend;
    this.check = check;
    this.count = count;
    this.folderIcon = folderIcon;
    this.path = path;
    this.subfolderSpace = subfolderSpace;
    this.subtitle = subtitle;
    this.title = title;
    this.volumeName = volumeName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoBackupFolderSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout attributes on the root element are not resolved against
    // any container, and the row is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoBackupFolderSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false, so the parent is used only for layout params; attaching
    // is done separately below so that bind always receives the row root rather than the parent.
    View root = inflater.inflate(R.layout.item_photo_backup_folder_selector, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoBackupFolderSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // holding the first child that was not found. For example, it holds R.id.check when bt_expend
    // exists but check does not.
    missingId: {
      id = R.id.bt_expend;
      ImageView btExpend = ViewBindings.findChildViewById(rootView, id);
      if (btExpend == null) {
        break missingId;
      }

      id = R.id.check;
      ToggleImageView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.folder_icon;
      ImageView folderIcon = ViewBindings.findChildViewById(rootView, id);
      if (folderIcon == null) {
        break missingId;
      }

      id = R.id.path;
      TextView path = ViewBindings.findChildViewById(rootView, id);
      if (path == null) {
        break missingId;
      }

      id = R.id.subfolder_space;
      View subfolderSpace = ViewBindings.findChildViewById(rootView, id);
      if (subfolderSpace == null) {
        break missingId;
      }

      id = R.id.subtitle;
      LinearLayout subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.volume_name;
      TextView volumeName = ViewBindings.findChildViewById(rootView, id);
      if (volumeName == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the cast throws ClassCastException if the
      // given root is not a LinearLayout.
      return new ItemPhotoBackupFolderSelectorBinding((LinearLayout) rootView, btExpend, check,
          count, folderIcon, path, subfolderSpace, subtitle, title, volumeName);
    }
    // Turns the numeric ID into its resource name, so the exception message says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
