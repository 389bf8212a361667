// Stand-in for the Android WebRTC package (io.github.webrtc-sdk:android) on the JVM, where its native
// code cannot load: only the members that net/ calls, with the real signatures, handing the work to
// dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
