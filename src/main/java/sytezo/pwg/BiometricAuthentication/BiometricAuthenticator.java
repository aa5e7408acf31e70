/*
 * Runs a fingerprint check and turns every result into exactly one call on the BiometricCallback
 * passed to authenticate, or a stream of them once the check runs. Four pre-checks of
 * BiometricUtils run first: SDK version, hardware, enrolled fingerprint and permission. The first
 * that fails reports its own callback and ends the attempt. When all pass, showBiometricPrompt is
 * used if BiometricUtils says the prompt is enabled, else authenticateWithFingerprintManager. Both
 * forward succeeded, failed, error and help unchanged. The Context kept from the constructor
 * supplies the strings, the main executor and the fingerprint manager.
 */
package sytezo.pwg.BiometricAuthentication;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import sytezo.pwg.R;
import sytezo.pwg.utils.BiometricUtils;

/**
 * Runs a fingerprint check for a Context and reports every outcome to a {@link BiometricCallback}:
 * first the pre-checks of {@link BiometricUtils}, then the platform's BiometricPrompt where it
 * exists, else the FingerprintManager.
 */
public class BiometricAuthenticator {

    private final Context context;

    public BiometricAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * The checks run from the broadest to the narrowest, so a device without fingerprint hardware
     * reports NotSupported and never reaches the NotAvailable or permission callbacks.
     */
    public void authenticate(BiometricCallback callback) {
        if (!BiometricUtils.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
            return;
        }
        if (!BiometricUtils.isHardwareSupported(context)) {
            callback.onBiometricAuthenticationNotSupported();
            return;
        }
        if (!BiometricUtils.isFingerprintAvailable(context)) {
            callback.onBiometricAuthenticationNotAvailable();
            return;
        }
        if (!BiometricUtils.isPermissionGranted(context)) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        // Exceptions thrown while the prompt or the manager is being started are reported as an
        // internal error with their message, which may be null. Results that arrive later come
        // through the forwarding callbacks instead.
        try {
            if (BiometricUtils.isBiometricPromptEnabled()) {
                showBiometricPrompt(callback);
            } else {
                authenticateWithFingerprintManager(callback);
            }
        } catch (Exception e) {
            callback.onBiometricAuthenticationInternalError(e.getMessage());
        }
    }

    /**
     * Targets API 28 because BiometricPrompt and Context.getMainExecutor exist only from there; it
     * is reached only when isBiometricPromptEnabled returned true. The negative button reports
     * onAuthenticationCancelled, which stays apart from the error callback. The button and all
     * results run on the main thread through the main executor.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private void showBiometricPrompt(final BiometricCallback callback) {
        new BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.fingerprint_title))
                .setNegativeButton(context.getString(R.string.button_cancel), context.getMainExecutor(),
                        (dialog, which) -> callback.onAuthenticationCancelled())
                .build()
                .authenticate(new CancellationSignal(), context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }
                });
    }

    private void authenticateWithFingerprintManager(final BiometricCallback callback) {
        // No CryptoObject and flags 0 are passed, so a matched finger only proves presence and
        // unlocks no key. The null Handler leaves the thread the results arrive on to the platform
        // default.
        FingerprintManagerCompat.from(context).authenticate(null, 0, new androidx.core.os.CancellationSignal(),
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        callback.onAuthenticationError(errMsgId, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpMsgId, helpString);
                    }
                }, null);
    }
}
