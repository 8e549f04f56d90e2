// Stand-in for the stream engine's SparkConf: a plain key/value map of executor settings.
package io.zennenex.nucleon;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class SparkConf {

    private final ConcurrentHashMap<String, String> settings = new ConcurrentHashMap<>();

    public SparkConf set(String key, String value) {
        settings.put(key, value);
        return this;
    }

    public String get(String key) {
        String value = settings.get(key);
        if (value == null) {
            throw new NoSuchElementException(key);
        }
        return value;
    }

    public long getLong(String key, long defaultValue) {
        String value = settings.get(key);
        return value == null ? defaultValue : Long.parseLong(value);
    }
}
