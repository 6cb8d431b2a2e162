package com.galterio.cagtaxi.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * The permissions FeedbackFragment.onRequestPermissionsResult examines.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Returns true when every storage permission is granted. Otherwise asks for the missing ones
     * through the fragment, whose onRequestPermissionsResult gets requestCode, and returns false.
     */
    public static boolean checkAndRequestStoragePermission(Activity activity, Fragment fragment, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
