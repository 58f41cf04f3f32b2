/* Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule (not available here): only the members this SDK calls. */
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

/** Holder of the device event emitter. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Records every emitted event in order, in place of sending it to JS, and prints it. */
    public static class RCTDeviceEventEmitter {
        /** One emitted event: the channel name and its payload. */
        public record Event(String eventName, Object data) {
        }

        public final List<Event> emitted = new ArrayList<>();

        public void emit(String eventName, Object data) {
            emitted.add(new Event(eventName, data));
            System.out.println("RCTDeviceEventEmitter.emit(" + eventName + ", " + data + ")");
        }
    }
}
