/*
 * Receives the single result of a Register.registerAccount call.
 */
package ir.prisatra.core;

public interface RegisterListener {
    void onRegisterSuccessful();
    void onRegisterFailed();
}
