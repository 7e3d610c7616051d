// Stand-in for Google Analytics' (Play services) HitBuilders: each builder collects its hit's
// parameters (Measurement Protocol names) into the map that Tracker.send logs.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /**
     * These setters return void, unlike the library's builders, which return the builder itself so
     * that calls can be chained.
     */
    public static class HitBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public void set(final String key, final String value) {
            mParams.put(key, value);
        }

        public void setNewSession() {
            set("&sc", "start");
        }

        public void setCustomDimension(final int index, final String dimension) {
            set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder(final String category, final String action) {
            set("&t", "event");
            set("&ec", category);
            set("&ea", action);
        }

        public void setLabel(final String label) {
            set("&el", label);
        }

        public void setValue(final long value) {
            set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder {
        public TimingBuilder() {
            set("&t", "timing");
        }

        public void setCategory(final String category) {
            set("&utc", category);
        }

        public void setVariable(final String variable) {
            set("&utv", variable);
        }

        public void setLabel(final String label) {
            set("&utl", label);
        }

        public void setValue(final long value) {
            set("&utt", Long.toString(value));
        }
    }
}
