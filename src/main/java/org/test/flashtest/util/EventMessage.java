package org.test.flashtest.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Messages of the background file services on the app's event bus (BusProvider's): a payload of
 * a type and its data, that a subscriber which acts on it marks consumed.
 */
public class EventMessage {

    public enum EventType {
        RestoreFromTrashCan,
        OverWriteConfirm_At_RecycleBinAct
    }

    public static class EventPayload {
        public final EventType type;
        public final Object data;
        private volatile boolean consumed;

        public EventPayload(EventType type, Object data) {
            this.type = type;
            this.data = data;
        }

        public boolean isConsumed() {
            return consumed;
        }

        public void consume() {
            consumed = true;
        }
    }

    public static void register(Object subscriber) {
        BusProvider.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        BusProvider.unregister(subscriber);
    }

    public static void post(EventPayload payload) {
        EventBus.getDefault().post(payload);
    }
}
