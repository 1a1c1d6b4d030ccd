package tw.com.welnovex.call.base;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Callback for Linphone registration and per-call state changes; every event also carries a
 * message string.
 */
public interface OnLinphoneListener {
    /**
     * 注册状态回调
     * @param registrationState 注册状态
     * @param message 注册拓展信息
     */
    void onRegState(LinphoneCore.RegistrationState registrationState, String message);

    /**
     * 呼叫状态
     * @param call 呼叫
     * @param state 状态
     * @param message 消息
     */
    void onCallState(LinphoneCall call, LinphoneCall.State state, String message);
}
