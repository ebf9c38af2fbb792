/*
 * Binds the scanner overlay layout by looking up its views under a container supplied by the
 * caller. Unlike a row binding, inflate adds the layout's views straight into parent and then
 * binds parent itself, so the root of this binding is that container rather than a view created
 * here. bind checks the required IDs in a fixed order and throws, naming the first one that is
 * absent, so no binding exists with a missing view.
 */
package com.zalvono.pssd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.zalvono.pssd.R;

public final class QrcodeCustomViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatButton btnClose;

  @NonNull
  public final ImageView icQrFrame;

  @NonNull
  public final View scannerMaskBottom;

  @NonNull
  public final View scannerMaskTop;

  @NonNull
  public final AppCompatTextView txCodeScanner;

  @NonNull
  public final BarcodeView zxingBarcodeSurface;

  @NonNull
  public final TextView zxingStatusView;

  @NonNull
  public final ViewfinderView zxingViewfinderView;

  private QrcodeCustomViewBinding(@NonNull View rootView, @NonNull AppCompatButton btnClose,
      @NonNull ImageView icQrFrame, @NonNull View scannerMaskBottom,
      @NonNull View scannerMaskTop, @NonNull AppCompatTextView txCodeScanner,
      @NonNull BarcodeView zxingBarcodeSurface, @NonNull TextView zxingStatusView,
      @NonNull ViewfinderView zxingViewfinderView) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.icQrFrame = icQrFrame;
    this.scannerMaskBottom = scannerMaskBottom;
    this.scannerMaskTop = scannerMaskTop;
    this.txCodeScanner = txCodeScanner;
    this.zxingBarcodeSurface = zxingBarcodeSurface;
    this.zxingStatusView = zxingStatusView;
    this.zxingViewfinderView = zxingViewfinderView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static QrcodeCustomViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The annotation is not enforced at run time, so a null parent is rejected here explicitly,
    // before the inflater would try to attach views into it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent and returns parent, so the
    // next line binds the container that now holds them.
    inflater.inflate(R.layout.qrcode_custom_view, parent);
    return bind(parent);
  }

  @NonNull
  public static QrcodeCustomViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it at the first ID not found, which the code
    // after the block reports. Lookups search beneath rootView, so the views may be nested at any
    // depth inside the container.
    missingId: {
      id = R.id.btn_close;
      AppCompatButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.ic_qr_frame;
      ImageView icQrFrame = ViewBindings.findChildViewById(rootView, id);
      if (icQrFrame == null) {
        break missingId;
      }

      id = R.id.scanner_mask_bottom;
      View scannerMaskBottom = ViewBindings.findChildViewById(rootView, id);
      if (scannerMaskBottom == null) {
        break missingId;
      }

      id = R.id.scanner_mask_top;
      View scannerMaskTop = ViewBindings.findChildViewById(rootView, id);
      if (scannerMaskTop == null) {
        break missingId;
      }

      id = R.id.tx_code_scanner;
      AppCompatTextView txCodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (txCodeScanner == null) {
        break missingId;
      }

      id = R.id.zxing_barcode_surface;
      BarcodeView zxingBarcodeSurface = ViewBindings.findChildViewById(rootView, id);
      if (zxingBarcodeSurface == null) {
        break missingId;
      }

      id = R.id.zxing_status_view;
      TextView zxingStatusView = ViewBindings.findChildViewById(rootView, id);
      if (zxingStatusView == null) {
        break missingId;
      }

      id = R.id.zxing_viewfinder_view;
      ViewfinderView zxingViewfinderView = ViewBindings.findChildViewById(rootView, id);
      if (zxingViewfinderView == null) {
        break missingId;
      }

      // All eight views were found; rootView is stored as-is with no cast, so any View type is
      // accepted as the root.
      return new QrcodeCustomViewBinding(rootView, btnClose, icQrFrame, scannerMaskBottom,
          scannerMaskTop, txCodeScanner, zxingBarcodeSurface, zxingStatusView, zxingViewfinderView);
    }
    // Converts the numeric ID into its resource name for a readable message, for example naming
    // the close button's ID when that is the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
