/*
 * Checks ScopeContext, which binds a Context to the current thread. A no-argument scope joins the
 * context already bound or gets one of its own, and a scope given a Context binds that one. A
 * scope on another thread gets a different context.
 */
package top.weldenix.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ScopeContextTest {
    @Test
    public void nestedScopesShareOneContextUntilTheOwnerReleases() {
        ScopeContext outer = new ScopeContext();
        ScopeContext inner = new ScopeContext();
        inner.setAttr("k", "v");
        assertEquals("v", outer.getAttr("k"));
        // Releasing the inner scope does not unbind the shared context; only the outer scope's
        // release does, after which context() is null.
        inner.release();
        assertEquals("v", outer.getAttr("k"));
        outer.release();
        assertNull(outer.context());

        Context given = new Context();
        ScopeContext bound = new ScopeContext(given);
        // A later no-argument scope picks up the given context rather than getting a new one.
        assertSame(given, new ScopeContext().context());
        bound.release();
        assertNull(bound.context());
    }

    @Test
    public void anotherThreadDoesNotSeeThisThreadsContext() throws InterruptedException {
        ScopeContext scope = new ScopeContext();
        AtomicReference<Context> seen = new AtomicReference<>();
        Thread other = new Thread(() -> {
            ScopeContext own = new ScopeContext();
            seen.set(own.context());
            own.release();
        });
        other.start();
        other.join();
        assertNotNull(seen.get());
        // The other thread's scope got a context of its own, not the one bound on this thread.
        assertNotSame(scope.context(), seen.get());
        scope.release();
    }
}
