/*
 * Adds package-private access to the underlying Linphone call behind the public Call type.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

import org.linphone.core.LinphoneCall;

abstract class CallCore implements Call {

    @NonNull
    abstract LinphoneCall getLinphoneCall();
}
