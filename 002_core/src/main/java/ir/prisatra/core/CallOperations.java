/*
 * Actions a caller can take on one call, such as ending, accepting, pausing it or changing its
 * video.
 */
package ir.prisatra.core;

public interface CallOperations {

    boolean terminateCall();

    boolean acceptCall();

    boolean pauseCall();

    boolean resumeCall();

    boolean addVideo() throws NullPointerException;

    void acceptCallUpdate(boolean accept);

    void startRequestVideo();

    void cancelRequestVideo();
}
