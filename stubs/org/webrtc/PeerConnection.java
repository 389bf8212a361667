// Stand-in for the Android WebRTC package (io.github.webrtc-sdk:android) on the JVM, where its native
// code cannot load: only the members that net/ calls, with the real signatures, handing the work to
// dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
    private final RTCPeerConnection pc;
    private volatile boolean closed;

    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
        for (IceServer s : config.iceServers) {
            RTCIceServer n = new RTCIceServer();
            n.urls = s.urls;
            n.username = s.username;
            n.password = s.password;
            c.iceServers.add(n);
        }
        c.iceTransportPolicy = config.iceTransportsType.value;
        c.bundlePolicy = config.bundlePolicy.value;
        c.rtcpMuxPolicy = config.rtcpMuxPolicy.value;
        c.portAllocatorConfig.setDisableTcp(config.tcpCandidatePolicy == TcpCandidatePolicy.DISABLED);
        // This bridge forwards only signaling, ICE and data-channel events, so
        // onIceCandidatesRemoved, onAddStream, onRemoveStream and onAddTrack never reach the
        // observer through it, unlike Android.
        pc = factory.createPeerConnection(c, new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState state) {
                observer.onSignalingChange(SignalingState.valueOf(state.name()));
            }

            @Override public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }

            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }

            @Override public void onIceCandidate(RTCIceCandidate c) {
                observer.onIceCandidate(new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp));
            }

            @Override public void onDataChannel(RTCDataChannel channel) {
                observer.onDataChannel(new DataChannel(channel));
            }

            @Override public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }
        });
    }

    /**
     * The Init argument is ignored and webrtc-java's default init is used, while Android passes on
     * the ordering, retransmit and negotiated-id settings of its Init.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(pc.createDataChannel(label, new RTCDataChannelInit()));
    }

    /**
     * Constraints are ignored, unlike Android, which applies them to the offer or answer. After
     * close the call is dropped and the observer hears nothing, whereas Android reports
     * onCreateFailure.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        if (!closed) pc.createOffer(new RTCOfferOptions(), created(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        if (!closed) pc.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    /**
     * After close neither description setter reaches the observer, whereas Android calls
     * onSetFailure.
     */
    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        if (!closed) pc.setLocalDescription(sdp.toNative(), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        if (!closed) pc.setRemoteDescription(sdp.toNative(), set(observer));
    }

    /**
     * Gives true whenever not closed, while Android gives false when the candidate cannot be
     * added, such as before a remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        pc.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        pc.close();
    }

    private static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.valueOf(d.sdpType.name()), d.sdp));
            }

            @Override public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum IceTransportsType {
        NONE(RTCIceTransportPolicy.NONE), RELAY(RTCIceTransportPolicy.RELAY), NOHOST(RTCIceTransportPolicy.NO_HOST), ALL(RTCIceTransportPolicy.ALL);

        final RTCIceTransportPolicy value;

        IceTransportsType(RTCIceTransportPolicy value) {
            this.value = value;
        }
    }

    public enum BundlePolicy {
        BALANCED(RTCBundlePolicy.BALANCED), MAXBUNDLE(RTCBundlePolicy.MAX_BUNDLE), MAXCOMPAT(RTCBundlePolicy.MAX_COMPAT);

        final RTCBundlePolicy value;

        BundlePolicy(RTCBundlePolicy value) {
            this.value = value;
        }
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE(RTCRtcpMuxPolicy.NEGOTIATE), REQUIRE(RTCRtcpMuxPolicy.REQUIRE);

        final RTCRtcpMuxPolicy value;

        RtcpMuxPolicy(RTCRtcpMuxPolicy value) {
            this.value = value;
        }
    }

    /** webrtc-java always speaks Unified Plan and gathers as its ICE agent does: these two are kept as given. */
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }
}
