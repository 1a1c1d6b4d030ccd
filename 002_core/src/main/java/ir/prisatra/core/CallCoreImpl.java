/*
 * Keeps one wrapper per LinphoneCall in a static map, so every lookup of the same underlying call
 * returns the same object, with its CallInfo and CallOperations built once and bound to it.
 * getInstance creates and registers wrappers, getCall and getCalls only read the map, and
 * updateCallsList prunes entries whose call the Linphone core no longer reports. All map access
 * holds the class monitor: the static synchronized methods and the explicit block in getInstance
 * share that one lock.
 */
package ir.prisatra.core;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.linphone.core.LinphoneCall;

class CallCoreImpl extends CallCore {

    private static final String TAG = CallCoreImpl.class.getName();

    /**
     * Keyed by the LinphoneCall object itself, and entries are removed only by updateCallsList, so
     * ended calls stay here until it runs.
     */
    private static HashMap<LinphoneCall, CallCoreImpl> callsList = new HashMap<LinphoneCall, CallCoreImpl>();

    private LinphoneCall linphoneCall;
    private CallInfo callInfo;
    private CallOperations callOperations;

    /**
     * The info and operations helpers keep a reference back to this wrapper and read the
     * LinphoneCall through it on every query.
     */
    private CallCoreImpl(@NonNull LinphoneCall linphoneCall) {
        this.linphoneCall = linphoneCall;
        this.callInfo = new CallInfoImpl(this);
        this.callOperations = new CallOperationsImpl(this);
    }

    @NonNull
    static CallCoreImpl getInstance(LinphoneCall linphoneCall) {
        // Locks the class object, the same monitor the static synchronized methods use, so the
        // lookup and the insert happen as one step and two threads cannot create two wrappers for
        // one call.
        synchronized (CallCoreImpl.class) {
            if (callsList.containsKey(linphoneCall)) {
                Logger.d(TAG, "We have already this call.The number of call instances are " + callsList.size());
                return callsList.get(linphoneCall);
            } else {
                CallCoreImpl callCore = new CallCoreImpl(linphoneCall);
                callsList.put(linphoneCall, callCore);
                Logger.d(TAG, "We did not have this call , so we create a new instance of call." +
                        "The number of call instances are " + callsList.size());
                return callCore;
            }
        }
    }

    @NonNull
    static synchronized List<Call> getCalls() {
        // Builds a fresh list, so callers can iterate it while the map changes; the order follows
        // HashMap iteration and is not stable.
        List<Call> calls = new ArrayList<Call>();
        Set<LinphoneCall> linphoneCalls = callsList.keySet();
        for (LinphoneCall linphoneCall : linphoneCalls) {
            CallCoreImpl callCore = callsList.get(linphoneCall);
            calls.add(callCore);
        }
        return calls;
    }

    @NonNull
    static synchronized CallCoreImpl getCall(LinphoneCall linphoneCall) {
        // Returns null when no wrapper is registered for the given call, including when the
        // argument is null.
        return callsList.get(linphoneCall);
    }

    @Override
    @NonNull
    LinphoneCall getLinphoneCall() {
        return linphoneCall;
    }

    @NonNull
    @Override
    public CallInfo getCallInfo() {
        return callInfo;
    }

    @NonNull
    @Override
    public CallOperations getCallOperations() {
        return callOperations;
    }

    static synchronized void updateCallsList() {
        LinphoneCall[] currentCalls = PrisatraManager.getLc().getCalls();
        // With no live calls the whole map is dropped at once.
        if (currentCalls.length == 0) {
            callsList.clear();
        } else {
            Set<LinphoneCall> prisatraCalls = callsList.keySet();
            // Removes through the key-set iterator, which also removes the map entry; removing
            // from the map directly inside this loop would throw ConcurrentModificationException.
            for (Iterator<LinphoneCall> iterator = prisatraCalls.iterator(); iterator.hasNext(); ) {
                LinphoneCall prisatraCall = iterator.next();
                Logger.d(TAG, "Old call is " + prisatraCall.getRemoteAddress().getUserName());
                boolean existsInCurrentPool = false;
                for (LinphoneCall currentCall : currentCalls) {
                    Logger.d(TAG, "Current call is " + currentCall.getRemoteAddress().getUserName());
                    // Identity comparison: a wrapper is kept only if the core still returns the
                    // very same LinphoneCall object. Example: the map holds A and B and the core
                    // reports only B, so A's entry is removed.
                    if (prisatraCall == currentCall) {
                        existsInCurrentPool = true;
                        Logger.d(TAG, "The call still exists " + prisatraCall.getRemoteAddress().getUserName());
                    }
                }
                if (!existsInCurrentPool) {
                    Logger.d(TAG, "Deleting this call " + prisatraCall.getRemoteAddress().getUserName());
                    iterator.remove();
                }
            }
        }
    }
}
