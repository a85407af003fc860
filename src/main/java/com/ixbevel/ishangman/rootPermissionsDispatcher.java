/*
 * Routes the storage permission flow for root. getWriteStorageWithCheck runs the granted action at
 * once, shows a rationale, or sends a system request with code 0. onRequestPermissionsResult maps
 * the answer to the granted, denied or never-ask-again callback on the same activity.
 */
package com.ixbevel.ishangman;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class rootPermissionsDispatcher {
  private static final int REQUEST_GETWRITESTORAGE = 0;

  /**
   * Both permissions are requested together, and verifyPermissions needs all of them granted.
   */
  private static final String[] PERMISSION_GETWRITESTORAGE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private rootPermissionsDispatcher() {
  }

  static void getWriteStorageWithCheck(root target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETWRITESTORAGE)) {
      (target).getWriteStorage();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETWRITESTORAGE)) {
        (target).showRationaleForGetWriteStorage(new GetWriteStoragePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_GETWRITESTORAGE, REQUEST_GETWRITESTORAGE);
      }
    }
  }

  static void onRequestPermissionsResult(root target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GETWRITESTORAGE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        (target).getWriteStorage();
      } else {
        // After a refusal, no rationale being needed means the user chose not to be asked again;
        // otherwise it is a plain denial.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETWRITESTORAGE)) {
          (target).onGetWriteStorageNeverAskAgain();
        } else {
          (target).onGetWriteStorageDenied();
        }
      }
      break;
      default:
      break;
    }
  }

  private static final class GetWriteStoragePermissionRequest implements PermissionRequest {
    /**
     * A weak reference keeps a pending rationale request from holding on to the activity; once
     * that has been collected, proceed and cancel do nothing.
     */
    private final WeakReference<root> weakTarget;

    private GetWriteStoragePermissionRequest(root target) {
      this.weakTarget = new WeakReference<root>(target);
    }

    @Override
    public void proceed() {
      root target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_GETWRITESTORAGE, REQUEST_GETWRITESTORAGE);
    }

    @Override
    public void cancel() {
      root target = weakTarget.get();
      if (target == null) return;
      target.onGetWriteStorageDenied();
    }
  }
}
