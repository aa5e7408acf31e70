/*
 * Static checks used for biometric login, each standing alone with no shared state: API level
 * gates for BiometricPrompt and for fingerprint use, and queries through FingerprintManagerCompat
 * and ActivityCompat for hardware, enrolled fingerprints and the USE_FINGERPRINT permission.
 */
package sytezo.pwg.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/* All methods that are used for biometric login */
public class BiometricUtils {

    public static boolean isBiometricPromptEnabled() {
        // True from API 28 (P), where BiometricPrompt exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isSdkVersionSupported() {
        // True from API 23 (M), the lowest level for fingerprint authentication.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    //Is fingerprint hardware available?
    public static boolean isHardwareSupported(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    //Are there any fingerprints registered
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public static boolean isPermissionGranted(Context context) {
        // True only when the USE_FINGERPRINT permission has been granted to this app.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) ==
                PackageManager.PERMISSION_GRANTED;

    }
}
