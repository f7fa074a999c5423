// A stand-in for the Meiqia chat SDK (not served): one chat message.
package com.meiqia.core.bean;

public class MQMessage {
    private final String id;
    private final String content;

    public MQMessage(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
