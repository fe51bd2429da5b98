package com.altetor.gglibrary.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

@SuppressWarnings("unused")
public class ReceiverUtils {

    /**
     * Returns true when at least one manifest-declared receiver matches the action. Receivers
     * registered at runtime are not returned by queryBroadcastReceivers.
     */
    public static boolean hasBroadcastReceiver(Context context, String action) {
        Intent receiverIntent = new Intent();
        receiverIntent.setAction(action);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> info = packageManager.queryBroadcastReceivers(receiverIntent, 0);
        return info != null && !info.isEmpty();
    }
}
