// Stand-in for the Flutter engine's BinaryMessenger: no engine runs here, so it only keeps the
// handler that each channel registers under its name, for a host side to find.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The MethodCallHandler or StreamHandler registered on the channel, or null. */
    public Object getHandler(String channel) {
        return handlers.get(channel);
    }
}
