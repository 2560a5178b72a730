/*
 * Adds the app's package name, its version code from the package manager and a fixed version
 * string to a caller's map, as entries of a request fingerprint.
 */
package com.vk.push.core.remote.config.omicron.fingerprint;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Map;

public class AppFingerprint implements OmicronFingerprint {
    private final Context context;
    public AppFingerprint(Context context) {
        // Keeping the application context means a long-lived fingerprint holds no shorter-lived
        // context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void collect(Map<String, Object> out) {
        final PackageInfo packageInfo = getPackageInfo();
        out.put("app_id", context.getPackageName());
        out.put("app_build", packageInfo.versionCode);
        out.put("app_version", "7.6.1");
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked one, so collect needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
