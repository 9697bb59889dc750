// Stand-in for the WebRTC library's VideoFrame (org.webrtc_lmi): a type to pass around.
package org.webrtc_lmi;

public class VideoFrame {
}
