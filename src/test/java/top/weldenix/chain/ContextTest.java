/*
 * Checks Context's attribute store: single and bulk puts, reads with and without a default,
 * removal, snapshots, copying, and which form of Context accepts null values.
 */
package top.weldenix.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContextTest {
    @Test
    public void carriesAttributes() {
        Context ctx = new Context();
        ctx.setAttr("a", 1);
        Map<Object, Object> more = new HashMap<>();
        more.put("b", 2);
        more.put("c", 3);
        ctx.setAttr(more);
        // Taken before b is removed, yet it still holds b at the end, so the snapshot does not
        // follow later changes.
        Map<Object, ?> snapshot = ctx.snapshot();

        assertTrue(ctx.hasAttr("a"));
        assertEquals(2, (int) ctx.<Integer>getAttr("b"));
        assertEquals(2, (int) ctx.<Integer>remove("b"));
        assertFalse(ctx.hasAttr("b"));
        assertEquals("none", ctx.getAttr("b", "none"));

        Context copy = new Context();
        copy.setAttr("a", 9);
        // copy's own a=9 is overwritten with 1, as the equal snapshots show.
        copy.copyFrom(ctx);
        assertEquals(ctx.snapshot(), copy.snapshot());
        more.put("a", 1);
        assertEquals(more, snapshot);
    }

    @Test
    public void onlyThePlainMapTakesNulls() {
        assertThrows(NullPointerException.class, () -> new Context().setAttr("k", null));
        Context plain = new Context(false);
        plain.setAttr("k", null);
        assertTrue(plain.hasAttr("k"));
        // The stored null wins over the default because the key is present.
        assertNull(plain.getAttr("k", "default"));
    }
}
