/*
 * Holds attributes under arbitrary object keys, in a ConcurrentHashMap by default or in a HashMap
 * when threadSafe is false.
 */
package top.weldenix.chain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Context {
    private final Map<Object, Object> items;

    public Context() {
        this(true);
    }

    public Context(boolean threadSafe) {
        // ConcurrentHashMap rejects null keys and values; HashMap accepts them.
        items = threadSafe ? new ConcurrentHashMap<>() : new HashMap<>();
    }

    public Context copyFrom(Context ctx) {
        items.putAll(ctx.items);
        return this;
    }

    public boolean hasAttr(@Nonnull Object key) {
        return items.containsKey(key);
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException where the caller uses the result.
     */
    public @Nullable <T> T getAttr(@Nonnull Object key) {
        return (T) items.get(key);
    }

    public @Nullable <T> T getAttr(@Nonnull Object key, T defaultValue) {
        // Because it checks containsKey, a key mapped to null (possible only in the HashMap)
        // yields null, not the default.
        return items.containsKey(key) ? (T) items.get(key) : defaultValue;
    }

    public void setAttr(@Nonnull Object key, @Nonnull Object value) {
        items.put(key, value);
    }

    public void setAttr(@Nonnull Map<Object, Object> attrs) {
        items.putAll(attrs);
    }

    public @Nullable <T> T remove(@Nonnull Object key) {
        return (T) items.remove(key);
    }

    public @Nonnull Map<Object, ?> snapshot() {
        // A copy, so later changes to the context do not show in it.
        return new HashMap<>(items);
    }
}
