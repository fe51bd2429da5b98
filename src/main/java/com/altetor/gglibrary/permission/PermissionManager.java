/*
 * Singleton that checks the two external storage permissions and requests the ones still missing.
 * checkAllPermissions must run before getAllPermissions: it refills permissionList, which
 * getAllPermissions turns into a single request with code 101.
 */
package com.altetor.gglibrary.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    private static PermissionManager permissionManager = null;
    public static final int GET_ALL_PERMISSIONS_REQUEST_CODE = 101;
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Permissions denied at the last checkAllPermissions call. It is empty before the first call,
     * so getAllPermissions then requests nothing.
     */
    List<String> permissionList = new ArrayList<>();

    public static PermissionManager getInstance() {
        if (permissionManager == null) {
            permissionManager = new PermissionManager();
        }
        return permissionManager;
    }

    public boolean checkAllPermissions(Context context) {
        permissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissions[i]);
            }
        }
        if (permissionList.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * context must be an Activity because it is cast for the request. The result reaches that
     * activity's onRequestPermissionsResult with GET_ALL_PERMISSIONS_REQUEST_CODE.
     */
    public void getAllPermissions(Context context) {
        if (!permissionList.isEmpty()) {
            String[] permission = permissionList.toArray(new String[permissionList.size()]);
            ActivityCompat.requestPermissions((Activity) context, permission, GET_ALL_PERMISSIONS_REQUEST_CODE);
        }
    }
}
