/*
 * Wraps the activity_qr_code_scanner layout, whose FrameLayout root holds a FrameLayout progress
 * bar frame, a DecoratedBarcodeView from the journeyapps barcode scanner library and a ComposeView
 * host. The inflate overloads create the tree and pass it to bind, which resolves each child by
 * id. bind returns a binding only when all three are present, so code reading the public fields
 * can rely on them being non-null.
 */
package com.zalvono.pssd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zalvono.pssd.R;

public final class ActivityQrCodeScannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout progressBarFrame;

  @NonNull
  public final DecoratedBarcodeView qrCodeScannerBarcodeView;

  @NonNull
  public final ComposeView qrCodeScannerComposeView;

  private ActivityQrCodeScannerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout progressBarFrame,
      @NonNull DecoratedBarcodeView qrCodeScannerBarcodeView,
      @NonNull ComposeView qrCodeScannerComposeView) {
    this.rootView = rootView;
    this.progressBarFrame = progressBarFrame;
    this.qrCodeScannerBarcodeView = qrCodeScannerBarcodeView;
    this.qrCodeScannerComposeView = qrCodeScannerComposeView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrCodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrCodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only informs the root's layout parameters; attaching is left to the
    // check below.
    View root = inflater.inflate(R.layout.activity_qr_code_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrCodeScannerBinding bind(@NonNull View rootView) {
    // Leaving the block early means the view with the current id is missing.
    int id;
    // Each step stores its id before searching, so breaking out at any point leaves id set to the
    // view that was not found; the three lookups give three possible exits to the throw below.
    missingId: {
      id = R.id.progress_bar_frame;
      FrameLayout progressBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (progressBarFrame == null) {
        break missingId;
      }

      id = R.id.qr_code_scanner_barcode_view;
      DecoratedBarcodeView qrCodeScannerBarcodeView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeScannerBarcodeView == null) {
        break missingId;
      }

      id = R.id.qr_code_scanner_compose_view;
      ComposeView qrCodeScannerComposeView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeScannerComposeView == null) {
        break missingId;
      }

      return new ActivityQrCodeScannerBinding((FrameLayout) rootView, progressBarFrame,
          qrCodeScannerBarcodeView, qrCodeScannerComposeView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the resource name, for example the scanner view's name when
    // only that child is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
