/*
 * Checks for a camera and the camera permission, then launches a barcode scan through
 * ScanContract. Without a camera it shows an OK-only dialog; a refused permission either closes
 * the activity or shows a dialog leading to app settings. Cancelled scans come back through
 * ScanResultCallback, which calls finishWithResult. onActivityResult copies SCAN_RESULT from a
 * returned intent. The static scanPending flag is cleared on create and set again whenever a
 * result is written.
 */
package com.draronex.appcore.thirdservice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.ralmezo.SMARTBT.R;

import me.dm7.barcodescanner.core.CameraUtils;

public class ScanCodeActivity extends AppCompatActivity {

  /**
   * Static, so shared by all instances; false only while a scan screen is open.
   */
  public static boolean scanPending = true;

  /**
   * Registered as a field initializer, which runs before onCreate; registration must happen before
   * the activity is started.
   */
  public final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(
      new ScanContract(), new ScanResultCallback(this));

  public final void startScan() {
    ScanOptions scanOptions = new ScanOptions();
    scanOptions.addExtra("SCAN_TYPE", 2);
    scanLauncher.launch(scanOptions);
  }

  /**
   * Writes an empty SCAN_RESULT; it finishes only when isCancel is true, because the back path
   * lets super.onBackPressed finish.
   */
  public final void finishWithResult(boolean isCancel) {
    Intent intent = new Intent();
    intent.putExtra("SCAN_RESULT", "");
    setResult(RESULT_OK, intent);

    scanPending = true;
    if (isCancel) {
      finish();
    }
  }

  /**
   * Mode 1 adds a button opening this app's settings page; other modes show only the negative
   * button, so btn1Id is unused and callers pass 0.
   */
  public final void showCameraDialog(int mode, int titleId, int msgId, int btn1Id, int btn2Id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(ScanCodeActivity.this);
    builder.setTitle(titleId);
    // Not cancelable, so the dialog can only be left through its buttons.
    builder.setCancelable(false);
    builder.setMessage(msgId);
    if (mode == 1) {
      builder.setPositiveButton(btn1Id, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Context context = ScanCodeActivity.this;

          Intent localIntent = new Intent();
          localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
          localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
          context.startActivity(localIntent);
        }
      });
    }
    builder.setNegativeButton(btn2Id, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onBackPressed();
      }
    });
    builder.show();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK result with data replaces the result and finishes; anything else leaves the
    // activity open.
    if (resultCode == RESULT_OK && data != null) {
      Intent intent = new Intent();
      intent.putExtra("SCAN_RESULT", data.getStringExtra("SCAN_RESULT"));
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public final void onBackPressed() {
    finishWithResult(false);
    // The empty result is set before super finishes the activity, so callers still receive
    // SCAN_RESULT.
    super.onBackPressed();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan);
    scanPending = false;
    // A default camera id of -1 means no usable camera was found.
    if (CameraUtils.getDefaultCameraId() == -1) {
      showCameraDialog(2, R.string.title, R.string.txt_on_cameras, 0, R.string.btn_ok_text);
    } else if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // Request code 123 must match the check in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
          123);
    } else {
      startScan();
    }
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode,
                                               @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 123) {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startScan();
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        onBackPressed();
      } else {
        showCameraDialog(1, R.string.txt_permission_settings, R.string.txt_refuse, R.string.txt_go_to_settings,
            R.string.btn_cancel_text);
      }
    }
  }

}
