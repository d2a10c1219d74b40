// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class EntityTraceSpan implements AutoCloseable {
    private final Map<String, String> tags = new LinkedHashMap<>();

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, SerializationUtils.toJsonString(value));
    }

    public void throwException(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new RuntimeException(e);
    }

    @Override
    public void close() {
        tags.clear();
    }
}
