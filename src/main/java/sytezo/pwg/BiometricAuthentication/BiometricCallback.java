/*
 * Declares the callbacks a biometric sign-in flow reports to: reasons it cannot start, such as SDK
 * version, support, availability, permission or an internal error, and the outcome of each
 * attempt.
 */
package sytezo.pwg.BiometricAuthentication;

public interface BiometricCallback {

    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    void onBiometricAuthenticationInternalError(String error);

    void onAuthenticationSuccessful();

    void onAuthenticationCancelled();

    void onAuthenticationFailed();

    void onAuthenticationError(int errMsgId, CharSequence errString);

    void onAuthenticationHelp(int helpMsgId, CharSequence helpString);
}
