// A stand-in for the Meiqia chat SDK (not served): one chat message.
package com.meiqia.core.bean;

public class MQMessage {
    private final String id;
    private final String content;
    private final long createdOn;

    public MQMessage(String id, String content, long createdOn) {
        this.id = id;
        this.content = content;
        this.createdOn = createdOn;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedOn() {
        return createdOn;
    }
}
