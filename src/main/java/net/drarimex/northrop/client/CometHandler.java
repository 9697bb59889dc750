/*
 * Callbacks for a CometD client session: connect, disconnect, and each message arriving on a
 * channel.
 */
package net.drarimex.northrop.client;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

public interface CometHandler {

    void onConnect();
    void onDisconnect();
    void onMessage(ClientSessionChannel channel, Message message);
}
