/*
 * Gathers calls to Android platform methods that exist only from newer API levels behind static
 * methods, each forwarding its arguments unchanged to the given activity, service or constructor
 * and returning the platform result as is.
 */
package com.pelranix.pelranix.activities;

import android.app.NotificationChannel;

import com.pelranix.pelranix.services.MyAccessibilityService;

public final class ApiCompatHelper {

    /**
     * NotificationChannel exists only from API 26, so callers must guard this call with an SDK
     * check.
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Activity.setShowWhenLocked and setTurnScreenOn exist from API 27, so the calculator screen's
     * lock-screen flags are set only through these wrappers.
     */
    public static void setShowWhenLocked(CalculatorActivity activity, boolean showWhenLocked) {
        activity.setShowWhenLocked(showWhenLocked);
    }

    public static void setTurnScreenOn(CalculatorActivity activity, boolean turnScreenOn) {
        activity.setTurnScreenOn(turnScreenOn);
    }

    /**
     * AccessibilityService.disableSelf exists from API 24 and stops the service from inside
     * itself.
     */
    public static void disableAccessibilityService(MyAccessibilityService service){
        service.disableSelf();
    }

    //region check permission and shouldShowPermissionRationale
    public static boolean shouldShowPermissionRationale(SignUpActivity signUpActivity, String permission) {
        return signUpActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean shouldShowPermissionRationale(SettingsActivity settingsActivity, String permission) {
        return settingsActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean shouldShowPermissionRationale(ChooseProfilePictureActivity chooseProfilePictureActivity, String permission) {
        return chooseProfilePictureActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static int checkPermission(SignUpActivity signUpActivity, String permission) {
        return signUpActivity.checkSelfPermission(permission);
    }

    public static int checkPermission(SettingsActivity settingsActivity, String permission) {
        return settingsActivity.checkSelfPermission(permission);
    }

    public static int checkPermission(ChooseProfilePictureActivity chooseProfilePictureActivity, String permission) {
        return chooseProfilePictureActivity.checkSelfPermission(permission);
    }
    //endregion
}
