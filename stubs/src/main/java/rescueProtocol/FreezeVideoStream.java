// Stand-in for the remote-support protocol's FreezeVideoStream payload (rescueProtocol): a type only.
package rescueProtocol;

public class FreezeVideoStream {
}
