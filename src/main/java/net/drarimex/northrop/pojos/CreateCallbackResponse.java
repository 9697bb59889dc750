package net.drarimex.northrop.pojos;

/**
 * Reply of the callback portal when a callback is created:
 * {"payload":{"conversation":{"id":...,"selfUri":...}}}.
 */
public class CreateCallbackResponse {

    private Payload payload;

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {

        private Conversation conversation;

        public Conversation getConversation() {
            return conversation;
        }
    }
}
