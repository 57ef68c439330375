/*
 * Stand-in for the phone's "package" and "display" system services, which ScreenServer's
 * DisplayManager path looks up through ServiceManager and Robolectric's ServiceManager lacks.
 * "display" is the display manager that Robolectric already runs; "package" answers
 * getPackagesForUid from Robolectric's package manager.
 */
package com.renrarel.screenlink;

import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

final class PhoneServices {
    private PhoneServices() {}

    static void install() {
        IDisplayManager display = ReflectionHelpers.getField(DisplayManagerGlobal.getInstance(), "mDm");
        ShadowServiceManager.addBinderService(Context.DISPLAY_SERVICE, IDisplayManager.class, display);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ShadowServiceManager.addBinderService("package", IPackageManager.class,
                ReflectionHelpers.createDelegatingProxy(IPackageManager.class, new Object() {
                    public String[] getPackagesForUid(int uid) {
                        return packages.getPackagesForUid(uid);
                    }
                }));
    }
}
