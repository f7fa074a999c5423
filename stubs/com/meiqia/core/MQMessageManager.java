// A stand-in for the Meiqia chat SDK (not served): keeps the messages of this process's chat by id.
package com.meiqia.core;

import android.content.Context;

import com.meiqia.core.bean.MQMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class MQMessageManager {
    private static MQMessageManager instance;
    private final LinkedHashMap<String, MQMessage> messages = new LinkedHashMap<>();

    public static synchronized MQMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MQMessageManager();
        }
        return instance;
    }

    public synchronized MQMessage getMQMessage(String id) {
        return messages.get(id);
    }

    public synchronized MQMessage addMessage(String content) {
        MQMessage message = new MQMessage(UUID.randomUUID().toString(), content);
        messages.put(message.getId(), message);
        return message;
    }

    public synchronized List<MQMessage> getMessages() {
        return new ArrayList<>(messages.values());
    }
}
