// Stand-in for the Android WebRTC package (io.github.webrtc-sdk:android) on the JVM, where its native
// code cannot load: only the members that net/ calls, with the real signatures, handing the work to
// dev.onvoid.webrtc (webrtc-java).
package org.webrtc;

/** A plain type here: no media is sent. */
public class RtpReceiver {}
