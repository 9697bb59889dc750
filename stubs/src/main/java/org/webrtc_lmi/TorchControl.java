// Stand-in for the WebRTC library's capturer torch control (org.webrtc_lmi): torchOn() switches
// the torch on and torchOff() off. The stand-in device has no torch, so both do nothing.
package org.webrtc_lmi;

public class TorchControl {

    public void torchOn() {
    }

    public void torchOff() {
    }
}
