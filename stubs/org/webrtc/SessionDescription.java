// Stand-in for the Android WebRTC package (io.github.webrtc-sdk:android) on the JVM, where its native
// code cannot load: only the members that net/ calls, with the real signatures, handing the work to
// dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
    /**
     * Android's Type also has PRANSWER and ROLLBACK.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    RTCSessionDescription toNative() {
        return new RTCSessionDescription(RTCSdpType.valueOf(type.name()), description);
    }
}
