/*
 * One chain step: handle gets the context and a view whose proceed runs the later handlers.
 */
package top.weldenix.chain;

import javax.annotation.Nonnull;

public interface Handler<T extends Context> {
    void handle(@Nonnull T ctx, @Nonnull Chain<T> chain);
}
