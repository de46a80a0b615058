/*
 * Handles the scanner result for ScanCodeActivity: when no contents came back and the original
 * intent is absent or flags a missing camera permission, the activity finishes with an empty
 * result. Results that carry contents are not acted on here.
 */
package com.draronex.appcore.thirdservice;

import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

public final class ScanResultCallback implements ActivityResultCallback {

  public final ScanCodeActivity activity;

  public ScanResultCallback(ScanCodeActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onActivityResult(Object res) {
    ScanCodeActivity activity = this.activity;
    ScanIntentResult result = (ScanIntentResult) res;
    if (result.getContents() == null) {
      Intent originalIntent = result.getOriginalIntent();
      if (originalIntent == null) {
        activity.finishWithResult(true);
      } else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
        activity.finishWithResult(true);
      }
    }
  }

}
