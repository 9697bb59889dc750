// Stand-in for the remote-support protocol's Payload (rescueProtocol): only its Visitor.
package rescueProtocol;

public class Payload {

    /**
     * Visits a message's payload; each visit method does nothing unless overridden.
     */
    public static class Visitor {

        public void visitFreezeVideoStream(FreezeVideoStream freezeVideoStream) {
        }

        public void visitUnfreezeVideoStream(UnfreezeVideoStream unfreezeVideoStream) {
        }
    }
}
