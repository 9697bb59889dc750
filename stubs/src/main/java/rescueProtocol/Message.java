// Stand-in for the remote-support protocol's Message (rescueProtocol): a type only.
package rescueProtocol;

public class Message {
}
