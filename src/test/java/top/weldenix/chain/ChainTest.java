/*
 * Exercises Chain, an ordered list of named handlers that run one after another on a shared
 * Context. Each scenario builds a chain and either runs it or reads its handler names. run seeds
 * an empty trace list that Step and Stop append their labels to, and names collects the names in
 * order. Step calls proceed to pass control on, while Stop returns without proceeding and so ends
 * the pass. Later tests cover lookups, removal, replacement, refused inputs, the view a running
 * handler receives, and edits made to the chain while it runs.
 */
package top.weldenix.chain;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class ChainTest {
    /** Records its label, then proceeds. */
    static class Step implements Handler<Context> {
        final String label;

        Step(String label) {
            this.label = label;
        }

        @Override
        public void handle(Context ctx, Chain<Context> chain) {
            record(ctx, label);
            chain.proceed(ctx);
        }
    }

    /** Records its label and ends the chain. */
    static class Stop implements Handler<Context> {
        @Override
        public void handle(Context ctx, Chain<Context> chain) {
            record(ctx, "stop");
        }
    }

    static void record(Context ctx, String label) {
        // Requires the "trace" list that run stores in the context before starting the chain.
        ctx.<List<String>>getAttr("trace").add(label);
    }

    static List<String> run(Chain<Context> chain) {
        Context ctx = new Context();
        ctx.setAttr("trace", new ArrayList<String>());
        chain.proceed(ctx);
        return ctx.getAttr("trace");
    }

    static List<String> names(Chain<Context> chain) {
        List<String> names = new ArrayList<>();
        for (Pair<String, Handler<Context>> pair : chain) {
            names.add(pair.first());
        }
        return names;
    }

    @Test
    public void buildsInDocumentedOrder() {
        // Traced: b alone, then a in front, then c and d unnamed at the end, then Stop and f in
        // front in argument order, then x before b, then y just after the first Stop.
        Chain<Context> chain = new Chain<Context>()
                .addLast("b", new Step("b"))
                .addFirst("a", new Step("a"))
                .addLast(new Step("c"), new Step("d"))
                .addFirst(new Stop(), new Step("f"))
                .addBefore("b", "x", new Step("x"))
                .addAfter(Stop.class, new Step("y"));
        // Unnamed handlers get their class name without the package plus a per-class counter in
        // creation order. So f is Step#2 though it sits ahead of c and d (#0 and #1), and y, added
        // last, is Step#3.
        assertEquals(asList("ChainTest$Stop#0", "ChainTest$Step#3", "ChainTest$Step#2", "a", "x", "b",
                "ChainTest$Step#0", "ChainTest$Step#1"), names(chain));
    }

    @Test
    public void runsHandlersInOrderUntilOneStops() {
        Chain<Context> chain = new Chain<Context>().addLast(new Step("a"), new Stop(), new Step("c"));
        // Stop never proceeds, so c is never recorded, and an empty chain leaves the trace empty.
        assertEquals(asList("a", "stop"), run(chain));
        assertEquals(asList(), run(new Chain<>()));
    }

    @Test
    public void looksUpPairsEndsNamesAndTypes() {
        Step a = new Step("a");
        Stop b = new Stop();
        Chain<Context> chain = new Chain<Context>().addLast("a", a).addLast("b", b);
        Iterator<Pair<String, Handler<Context>>> it = chain.iterator();
        Pair<String, Handler<Context>> pair = it.next();
        assertEquals("a", pair.first());
        assertSame(a, pair.second());
        pair = it.next();
        assertEquals("b", pair.first());
        assertSame(b, pair.second());
        assertFalse(it.hasNext());

        assertSame(a, chain.first());
        assertSame(b, chain.last());
        assertSame(b, chain.get("b"));
        // A type lookup returns the first handler of that class, here a rather than a later Step.
        assertSame(a, chain.get(Step.class));
        // Missing names and types, and the ends of an empty chain, give null rather than throwing.
        assertNull(chain.get("z"));
        Chain<Context> empty = new Chain<>();
        assertNull(empty.get(Step.class));
        assertNull(empty.first());
        assertNull(empty.last());
    }

    @Test
    public void removesAndReplaces() {
        Step a = new Step("a");
        Step b = new Step("b");
        Step c = new Step("c");
        Stop s = new Stop();
        Step e = new Step("e");
        Chain<Context> chain = new Chain<Context>()
                .addLast("a", a).addLast("b", b).addLast("c", c).addLast("s", s).addLast("d", new Step("d")).addLast("e", e);
        // From a,b,c,s,d,e, removal by instance, by name and by type drops a, b and s, so the ends
        // are then c and e, leaving only d.
        chain.remove(a);
        assertSame(b, chain.remove("b"));
        assertSame(s, chain.remove(Stop.class));
        assertSame(c, chain.removeFirst());
        assertSame(e, chain.removeLast());
        assertEquals(asList("d"), run(chain));

        chain = new Chain<Context>().addLast("a", a).addLast("b", b).addLast("s", s);
        chain.replace(a, "x", new Step("x"));
        assertSame(b, chain.replace("b", "y", new Step("y")));
        assertSame(s, chain.replace(Stop.class, new Step("z")));
        // The handler put in by type without a name gets a generated name, numbered from 0 in this
        // fresh chain.
        assertEquals(asList("x", "y", "ChainTest$Step#0"), names(chain));
        assertEquals(asList("x", "y", "z"), run(chain));
    }

    @Test
    public void refusesDuplicateNamesAndUnknownAnchors() {
        Chain<Context> chain = new Chain<Context>().addLast("a", new Step("a")).addLast("b", new Step("b"));
        assertThrows(IllegalArgumentException.class, () -> chain.addFirst("a", new Step("x")));
        // Taking a name another handler holds is refused, but keeping the replaced handler's own
        // name is allowed.
        assertThrows(IllegalArgumentException.class, () -> chain.replace("b", "a", new Step("x")));
        Step kept = new Step("kept");
        chain.replace("b", "b", kept);
        assertSame(kept, chain.get("b"));

        // Unknown anchors, and removing an end of an empty chain, throw NoSuchElementException
        // instead of returning null.
        assertThrows(NoSuchElementException.class, () -> chain.addBefore("z", new Step("x")));
        assertThrows(NoSuchElementException.class, () -> chain.addAfter(Stop.class, new Step("x")));
        Chain<Context> empty = new Chain<>();
        assertThrows(NoSuchElementException.class, empty::removeFirst);
        assertThrows(NoSuchElementException.class, empty::removeLast);
    }

    @Test
    public void viewLeadsToOriginAndIteratesAfterRunningHandler() {
        List<Object> seen = new ArrayList<>();
        Chain<Context> chain = new Chain<>();
        chain.addLast("a", (ctx, view) -> {
            seen.add(view.origin());
            // The view iterates only the handlers after the running one, so this yields just b,
            // while origin gives the full chain.
            for (Pair<String, Handler<Context>> pair : view) {
                seen.add(pair.first());
            }
            // a handler added through the view still leads back to the full chain
            view.addLast("late", (c, lateView) -> seen.add(lateView.origin()));
            // late was added after the loop, so the loop did not see it, yet it still runs after b
            // in this same pass.
            view.proceed(ctx);
        }).addLast("b", new Step("b"));
        run(chain);
        assertEquals(asList(chain, "b", chain), seen);
    }

    @Test
    public void handlersChangeTheChainWhileRunning() {
        Chain<Context> chain = new Chain<Context>()
                .addLast("remover", (ctx, view) -> {
                    // A handler removes itself from the origin mid-run, and proceeding through the
                    // view still reaches the handlers after it.
                    view.origin().remove("remover");
                    view.proceed(ctx);
                })
                .addLast("replacer", (ctx, view) -> {
                    view.origin().replace("replacer", "new", new Step("new"));
                    view.proceed(ctx);
                })
                .addLast("b", new Step("b"));
        // The replacement runs within this same pass, and both edits remain in the chain
        // afterwards.
        assertEquals(asList("new", "b"), run(chain));
        assertEquals(asList("new", "b"), names(chain));
    }
}
