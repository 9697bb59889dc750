// Stand-in for the WebRTC library's capturer torch control (org.webrtc_lmi.a, an obfuscated name):
// iu() switches the torch on and iv() off. The stand-in device has no torch, so both do nothing.
package org.webrtc_lmi;

public class a {

    public void iu() {
    }

    public void iv() {
    }
}
