/*
 * Keeps one Context per thread in a ThreadLocal, so code deeper in the same thread can reach it
 * without passing it along. The first ScopeContext on a thread creates a non-thread-safe Context
 * and owns it. Nested ones share that Context, and release clears the thread only for the owner.
 */
package top.weldenix.chain;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScopeContext {
    private static final ThreadLocal<Context> TLS = new ThreadLocal<>();

    private final boolean owner;

    public ScopeContext() {
        owner = TLS.get() == null;
        if (owner) {
            TLS.set(new Context(false));
        }
    }

    /**
     * Replaces any context already set and always owns it, so its release clears the thread.
     */
    public ScopeContext(@Nonnull Context ctx) {
        owner = true;
        TLS.set(ctx);
    }

    public void release() {
        if (owner) {
            TLS.remove();
        }
    }

    /**
     * Returns null after the owner has released; the accessors below then throw
     * NullPointerException.
     */
    public Context context() {
        return TLS.get();
    }

    public boolean hasAttr(@Nonnull Object key) {
        return TLS.get().hasAttr(key);
    }

    public @Nullable <T> T getAttr(@Nonnull Object key) {
        return TLS.get().getAttr(key);
    }

    public @Nullable <T> T getAttr(@Nonnull Object key, T defaultValue) {
        return TLS.get().getAttr(key, defaultValue);
    }

    public void setAttr(@Nonnull Object key, @Nonnull Object value) {
        TLS.get().setAttr(key, value);
    }

    public void setAttr(@Nonnull Map<Object, Object> attrs) {
        TLS.get().setAttr(attrs);
    }

    public @Nullable <T> T remove(@Nonnull Object key) {
        return TLS.get().remove(key);
    }

    public @Nonnull Map<Object, ?> snapshot() {
        return TLS.get().snapshot();
    }
}
