// Stand-in for the WebRTC library's SurfaceTextureHelper (org.webrtc_lmi): a type to pass around.
package org.webrtc_lmi;

public class SurfaceTextureHelper {

    public static SurfaceTextureHelper create(String threadName) {
        return new SurfaceTextureHelper();
    }
}
