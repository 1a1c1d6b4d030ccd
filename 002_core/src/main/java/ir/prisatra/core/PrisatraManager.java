/*
 * Runs one SIP core for the whole process and relays its callbacks to the app. createAndStart
 * builds the core with this object as its listener, sets reachability from the current network,
 * and starts a daemon timer that calls iterate every 20 ms. The core's callbacks therefore arrive
 * on that timer thread; each one captures what it needs there and posts the listener calls to the
 * main thread through UIThreadDispatcher. The listener lists and the connectivity listener are
 * static, so they outlive destroy and are reused by a later createAndStart.
 */
package ir.prisatra.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Singleton that owns the core, keeps it iterating, and hands its events on to the app's listeners
 * on the main thread.
 */
final class PrisatraManager extends LinphoneCoreListenerBase implements LinphoneChatMessage.LinphoneChatMessageListener {
    private static final String TAG = PrisatraManager.class.getName();
    /**
     * Period in milliseconds for the iterate timer, which gives about 50 iterations a second.
     */
    private static final long ITERATE_PERIOD = 20;

    /**
     * Declared volatile so that getInstance and isInstantiated, which are not synchronized, see
     * the value published by createAndStart or destroy.
     */
    private static volatile PrisatraManager sInstance;
    private static PrisatraConnectivityListener sPrisatraConnectivityListener;
    /**
     * Copy-on-write lists let listeners be added or removed from any thread, even during a
     * dispatch loop. The loop walks a snapshot, so a listener removed mid-loop may still get that
     * one event.
     */
    private static final List<CallListener> sCallListeners = new CopyOnWriteArrayList<CallListener>();
    private static final List<MessageListener> sMessageListeners = new CopyOnWriteArrayList<MessageListener>();

    private final Context context;
    private LinphoneCore lc;
    private Timer timer;

    private PrisatraManager(Context context) {
        this.context = context;
    }

    /**
     * A second call while an instance exists does nothing, even when it passes a different
     * Context.
     */
    static synchronized void createAndStart(@NonNull Context context) {
        if (sInstance != null) {
            return;
        }
        final PrisatraManager manager = new PrisatraManager(context);
        manager.lc = LinphoneCoreFactory.instance().createLinphoneCore(manager, context);
        // Published before the timer starts, so static lookups such as getLc already work from the
        // first iterate and from the callbacks it fires.
        sInstance = manager;
        manager.connectivityChanged();
        // The timer is a daemon, so it does not keep the process alive. With delay 0 the first
        // iterate runs at once, and at a fixed rate any late runs are caught up in quick
        // succession.
        manager.timer = new Timer("Prisatra iterate", true);
        manager.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                manager.lc.iterate();
            }
        }, 0, ITERATE_PERIOD);
    }

    static synchronized void destroy() {
        if (sInstance == null) {
            return;
        }
        // Cancelled before the core is destroyed, so no later scheduled iterate reaches it.
        sInstance.timer.cancel();
        sInstance.lc.destroy();
        // The ended calls reach the listeners, so that no call is left in the calls list.
        sInstance.lc.iterate();
        // Cleared last, while the listener lists and the connectivity listener are kept for the
        // next start.
        sInstance = null;
    }

    static PrisatraManager getInstance() {
        return sInstance;
    }

    static boolean isInstantiated() {
        return sInstance != null;
    }

    /**
     * Throws NullPointerException when no instance exists.
     */
    static LinphoneCore getLc() {
        return getInstance().lc;
    }

    Context getContext() {
        return context;
    }

    /** The core is reachable while the device has a connected active network. */
    void connectivityChanged() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network (null info) counts as unreachable. createAndStart calls this once;
        // later network changes reach the core only through further calls, as the tests make
        // through Prisatra.connectivityChanged.
        lc.setNetworkReachable(info != null && info.isConnected());
    }

    /**
     * Replaces any earlier listener. Null turns connectivity events off, because each dispatch
     * checks the listener when it runs.
     */
    static void setPrisatraConnectivityListener(PrisatraConnectivityListener listener) {
        sPrisatraConnectivityListener = listener;
    }

    static void addCallListener(@NonNull CallListener listener) {
        sCallListeners.add(listener);
    }

    static void removeCallListener(@NonNull CallListener listener) {
        sCallListeners.remove(listener);
    }

    static void addMessageListener(@NonNull MessageListener listener) {
        sMessageListeners.add(listener);
    }

    static void removeMessageListener(@NonNull MessageListener listener) {
        sMessageListeners.remove(listener);
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, final LinphoneCore.RegistrationState state, String message) {
        // Progress is skipped. Ok reports online, and every other state, such as failed or
        // cleared, reports offline.
        if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
            return;
        }
        UIThreadDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread when the runnable runs, so the event goes to the
                // listener set at that moment, not the one set when the state arrived.
                PrisatraConnectivityListener listener = sPrisatraConnectivityListener;
                if (listener == null) {
                    return;
                }
                if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                    listener.onUserIsOnline();
                } else {
                    listener.onUserIsOffline();
                }
            }
        });
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall linphoneCall, final LinphoneCall.State state, String message) {
        Logger.d(TAG, "Call state " + state + " : " + message);
        // Wrapped on the iterate thread before posting, so every listener in this dispatch gets
        // the same call object.
        final CallCoreImpl call = CallCoreImpl.getInstance(linphoneCall);
        // On release the calls list is updated here, before the listeners are posted, so their
        // onCallReleased runs after the update.
        if (state == LinphoneCall.State.CallReleased) {
            CallCoreImpl.updateCallsList();
        }
        UIThreadDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : sCallListeners) {
                    // The core's state is passed as its integer value and mapped to a listener
                    // method.
                    onCallState(listener, call, state.value());
                }
            }
        });
    }

    /** The CallInfo.STATUS_* values follow CallListener's order. */
    private static void onCallState(CallListener listener, Call call, int status) {
        // A value with no matching constant calls no listener method.
        switch (status) {
            case CallInfo.STATUS_IDLE: listener.onCallIdle(call); break;
            case CallInfo.STATUS_INCOMING_RECEIVED: listener.onCallIncomingReceived(call); break;
            case CallInfo.STATUS_OUTGOING_INIT: listener.onCallOutgoingInit(call); break;
            case CallInfo.STATUS_OUTGOING_PROGRESS: listener.onCallOutgoingProgress(call); break;
            case CallInfo.STATUS_OUTGOING_RINGING: listener.onCallOutgoingRinging(call); break;
            case CallInfo.STATUS_OUTGOING_EARLY_MEDIA: listener.onCallOutgoingEarlyMedia(call); break;
            case CallInfo.STATUS_CONNECTED: listener.onCallConnected(call); break;
            case CallInfo.STATUS_STREAM_RUNNING: listener.onCallStreamsRunning(call); break;
            case CallInfo.STATUS_PAUSING: listener.onCallPausing(call); break;
            case CallInfo.STATUS_PAUSED: listener.onCallPaused(call); break;
            case CallInfo.STATUS_RESUMING: listener.onCallResuming(call); break;
            case CallInfo.STATUS_REFERRED: listener.onCallReferred(call); break;
            case CallInfo.STATUS_ERROR: listener.onCallError(call); break;
            case CallInfo.STATUS_CALL_END: listener.onCallEnd(call); break;
            case CallInfo.STATUS_PAUSED_BY_REMOTE: listener.onCallPausedByRemote(call); break;
            case CallInfo.STATUS_CALL_UPDATED_BY_REMOTE: listener.onCallUpdatedByRemote(call); break;
            case CallInfo.STATUS_CALL_INCOMING_EARLY_MEDIA: listener.onCallIncomingEarlyMedia(call); break;
            case CallInfo.STATUS_CALL_UPDATING: listener.onCallUpdating(call); break;
            case CallInfo.STATUS_CALL_RELEASED: listener.onCallReleased(call); break;
            case CallInfo.STATUS_CALL_EARLY_UPDATED_BY_REMOTE: listener.onCallEarlyUpdatedByRemote(call); break;
            case CallInfo.STATUS_CALL_EARLY_UPDATING: listener.onCallEarlyUpdating(call); break;
        }
    }

    @Override
    public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage chatMessage) {
        // Built on the iterate thread from the core's message before the listeners are posted.
        final Message message = new Message(chatMessage);
        UIThreadDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : sMessageListeners) {
                    listener.onMessageReceived(message);
                }
            }
        });
    }

    @Override
    public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
        // Only the start of remote composing is passed on; a stop is dropped.
        if (!cr.isRemoteComposing()) {
            return;
        }
        // The peer's user name is percent-decoded, so a name sent through PrisatraUtils.encode
        // reaches listeners as the original text. A null name stays null.
        final String sipUsername = PrisatraUtils.decode(cr.getPeerAddress().getUserName());
        UIThreadDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : sMessageListeners) {
                    listener.onRemoteIsTyping(sipUsername);
                }
            }
        });
    }

    /** The state of a message sent through MessageManager. */
    @Override
    public void onLinphoneChatMessageStateChanged(final LinphoneChatMessage chatMessage, final LinphoneChatMessage.State state) {
        final Message message = new Message(chatMessage);
        UIThreadDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : sMessageListeners) {
                    // Any state not listed is ignored. The sent and failed callbacks also pass the
                    // message's storage id, which is read when the runnable runs.
                    switch (state) {
                        case InProgress: listener.onMessagePending(message); break;
                        case Delivered: listener.onMessageSent(message, chatMessage.getStorageId()); break;
                        case NotDelivered: listener.onMessageFailedToSent(message, chatMessage.getStorageId()); break;
                        case DeliveredToUser: listener.onMessageDelivered(message); break;
                        case Displayed: listener.onMessageReadByUser(message); break;
                    }
                }
            }
        });
    }
}
