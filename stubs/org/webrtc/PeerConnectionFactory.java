// Stand-in for the Android WebRTC package (io.github.webrtc-sdk:android) on the JVM, where its native
// code cannot load: only the members that net/ calls, with the real signatures, handing the work to
// dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    /** One native factory for the process; there is no sound device here, hence the headless module. */
    private static dev.onvoid.webrtc.PeerConnectionFactory shared;

    private static synchronized dev.onvoid.webrtc.PeerConnectionFactory shared() {
        if (shared == null) shared = new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());
        return shared;
    }

    public static void initialize(InitializationOptions options) {
        shared();
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(shared(), config, observer);
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        /**
         * Android throws IllegalStateException here unless initialize() ran first; this stub does
         * not check.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
