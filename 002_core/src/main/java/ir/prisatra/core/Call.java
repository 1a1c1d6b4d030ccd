/*
 * Public handle for one call, exposing its details and its actions separately.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

import java.io.Serializable;

public interface Call extends Serializable {

    @NonNull
    CallInfo getCallInfo();

    @NonNull
    CallOperations getCallOperations();
}
