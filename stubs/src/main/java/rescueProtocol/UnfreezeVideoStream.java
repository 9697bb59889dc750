// Stand-in for the remote-support protocol's UnfreezeVideoStream payload (rescueProtocol): a type only.
package rescueProtocol;

public class UnfreezeVideoStream {
}
