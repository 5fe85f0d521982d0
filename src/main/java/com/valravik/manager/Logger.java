/*
 * Defines a logging callback that takes a level and a message. fromValue turns an integer back
 * into a level: 3 gives ERROR, while 7 or anything outside 0 to 6 gives UNSPECIFIED.
 */
package com.valravik.manager;

import java.util.HashMap;
import java.util.Map;

public interface Logger {
    enum LogLevel {
        VERBOSE(0), DEBUG(1), INFO(2), ERROR(3), TOAST_SHORT(4),
        TOAST_LONG(5), DIALOG(6), UNSPECIFIED(7);

        private static final Map<Integer, LogLevel> VALUE_MAP = new HashMap<>();

        private LogLevel(int value) {
            this.value = value;
        }

        static {
            // Initialize map from constant value to enum constant
            for (LogLevel state : LogLevel.values()) {
                VALUE_MAP.put(state.value, state);
            }
        }

        private final int value;

        public static LogLevel fromValue(int characteristicOffset) {
            if (characteristicOffset < UNSPECIFIED.ordinal() && characteristicOffset >= VERBOSE.ordinal()) {
                return VALUE_MAP.get(characteristicOffset);
            } else {
                return UNSPECIFIED;
            }
        }
    }

    void log(LogLevel level, String string);
}
