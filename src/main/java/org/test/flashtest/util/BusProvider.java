/*
 * The app's event bus, over EventBus's default bus. Subscribers mark their handler with
 * org.greenrobot.eventbus.Subscribe and receive MessageEvent; a handler that acts on an event
 * marks it consumed so that later subscribers skip it.
 */
package org.test.flashtest.util;

import org.greenrobot.eventbus.EventBus;

public class BusProvider {

    public enum Purpose {
        StartFileCopyInHttpServer,
        EndFileCopyInHttpServer,
        UnZipCompleted,
        ArchiveCompleted,
        RefreshFileBrowser,
        GrantedWriteExternalStorage
    }

    public static class MessageEvent {
        public final Purpose mTag;
        public final Object mPassenger;
        private volatile boolean consumed;

        public MessageEvent(Purpose tag) {
            this(tag, null);
        }

        public MessageEvent(Purpose tag, Object passenger) {
            mTag = tag;
            mPassenger = passenger;
        }

        public boolean isConsumed() {
            return consumed;
        }

        public void consumed() {
            consumed = true;
        }
    }

    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    public static void post(MessageEvent event) {
        EventBus.getDefault().post(event);
    }
}
