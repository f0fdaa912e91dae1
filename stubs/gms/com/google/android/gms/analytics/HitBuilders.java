// Local stand-in for the analytics library's hit builders: each builds the hit's parameters as a map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public EventBuilder(String category, String action) {
            // Keys here lack the leading "&" that the library's builders put on parameter names
            // such as "&t" and "&ec".
            params.put("t", "event");
            params.put("ec", category);
            params.put("ea", action);
        }

        public EventBuilder setLabel(String label) {
            params.put("el", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }

    public static class ExceptionBuilder {

        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public ExceptionBuilder() {
            params.put("t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            params.put("exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            params.put("exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }
}
