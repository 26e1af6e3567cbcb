/*
 * Runs handlers in order: proceed calls the first handler with a NextChain view whose head is that
 * handler's own node, and the handler goes on by calling proceed on that view. Each handler sits
 * in a Node under a unique name, either given or built from its class name. Lookups by name, by
 * handler identity or by type return the first matching node. Public mutators find their target
 * and relink nodes while holding the full chain's lock. Views share nodes with the full chain, so
 * changes made through either show in both.
 */
package top.weldenix.chain;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handlers live in a doubly linked list between two sentinel nodes, so inserts and removals at the
 * ends need no special case. Proceeding and iterating take no lock. Mutations synchronize on the
 * full chain, also when made through a view.
 */
public class Chain<T extends Context> implements Iterable<Pair<String, Handler<T>>> {
    /**
     * find starts after the head and stops at the tail, so it never compares these names, and a
     * handler may still be given one of them.
     */
    private static final String HEAD_NAME = "__HEAD__";
    private static final String TAIL_NAME = "__TAIL__";

    /**
     * In the full chain both are sentinels; in a view, head is the calling handler's node and tail
     * is the full chain's tail.
     */
    private final Node<T> head;
    private final Node<T> tail;

    public Chain() {
        head = new Head<>(this);
        tail = new Tail<>(this);
        head.next = tail;
        tail.prev = head;
    }

    /**
     * Used only by NextChain: no new sentinels are made, so the view works on the full chain's
     * nodes.
     */
    private Chain(Node<T> head, Node<T> tail) {
        this.head = head;
        this.tail = tail;
    }

    public final void proceed(T ctx) {
        // In a view this means the calling handler is the last one, so nothing further runs.
        if (head.next == tail) {
            return;
        }
        // the handler receives a view of the chain starting at its own node
        head.next.handler.handle(ctx, new NextChain<>(head.next, tail));
    }

    /**
     * Every node keeps the full chain, also when added through a view, so a view given to a handler
     * still leads back to the full chain.
     */
    public final @Nonnull Chain<T> origin() {
        // In a view, head is a handler node whose chain was set to origin() when it was added, so
        // this still returns the full chain.
        return head.chain;
    }

    @Override
    public final Iterator<Pair<String, Handler<T>>> iterator() {
        // Reads the volatile links without a lock, so it can run while the chain changes.
        return new Iterator<Pair<String, Handler<T>>>() {
            private Node<T> node = head;

            @Override
            public boolean hasNext() {
                // A removed or replaced node keeps links into the chain, so an iterator standing
                // on one still moves on.
                return this.node.next != null && this.node.next != tail;
            }

            @Override
            public Pair<String, Handler<T>> next() {
                this.node = this.node.next;
                return new Pair<>(this.node.name, this.node.handler);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        };
    }

    public final Chain<T> addFirst(@Nonnull Handler<T> handler) {
        return addFirst(null, handler);
    }

    public final Chain<T> addFirst(String name, @Nonnull Handler<T> handler) {
        // Locking on origin() makes the full chain and all its views use one monitor, and the
        // duplicate-name check and the insert happen as one step.
        synchronized (origin()) {
            name = filterName(name, handler);
            // The node stores origin(), not this, so a view built on it later leads back to the
            // full chain.
            Node<T> node = new Node<>(origin(), name, handler);
            // In a view this inserts right after the view's head, that is, directly after the
            // calling handler.
            addFirst(node);
        }
        return this;
    }

    @SafeVarargs
    public final Chain<T> addFirst(@Nonnull Handler<T>... handlers) {
        // Going backwards keeps the given order: addFirst(a, b) adds b, then a, leaving a, b at
        // the front; null entries are skipped.
        for (int i = handlers.length - 1; i >= 0; --i) {
            Handler<T> handler = handlers[i];
            if (handler != null) {
                addFirst(null, handler);
            }
        }
        return this;
    }

    public final Chain<T> addLast(@Nonnull Handler<T> handler) {
        return addLast(null, handler);
    }

    @SafeVarargs
    public final Chain<T> addLast(@Nonnull Handler<T>... handlers) {
        for (Handler<T> handler : handlers) {
            if (handler != null) {
                addLast(null, handler);
            }
        }
        return this;
    }

    public final Chain<T> addLast(String name, @Nonnull Handler<T> handler) {
        synchronized (origin()) {
            name = filterName(name, handler);
            Node<T> node = new Node<>(origin(), name, handler);
            // Even in a view this appends before the shared tail, so the handler lands at the end
            // of the full chain.
            addLast(node);
        }
        return this;
    }

    /**
     * The target is looked up first; NoSuchElementException if no handler has that name.
     */
    public final Chain<T> addBefore(@Nonnull String originName, @Nonnull Handler<T> handler) {
        addBefore(require(originName), null, handler);
        return this;
    }

    /**
     * Matches the first handler whose class is the type or a subclass of it.
     */
    public final Chain<T> addBefore(@Nonnull Class<? extends Handler<T>> type, @Nonnull Handler<T> handler) {
        addBefore(require(type), null, handler);
        return this;
    }

    public final Chain<T> addBefore(@Nonnull String originName, String name, @Nonnull Handler<T> handler) {
        addBefore(require(originName), name, handler);
        return this;
    }

    public final Chain<T> addAfter(@Nonnull String originName, @Nonnull Handler<T> handler) {
        addAfter(require(originName), null, handler);
        return this;
    }

    public final Chain<T> addAfter(@Nonnull Class<? extends Handler<T>> type, @Nonnull Handler<T> handler) {
        addAfter(require(type), null, handler);
        return this;
    }

    public final Chain<T> addAfter(@Nonnull String originName, String name, @Nonnull Handler<T> handler) {
        addAfter(require(originName), name, handler);
        return this;
    }

    /**
     * Matches by identity (==), not equals.
     */
    public final Chain<T> remove(@Nonnull Handler<T> handler) {
        remove(require(handler));
        return this;
    }

    public final Handler<T> remove(@Nonnull String name) {
        return remove(require(name)).handler;
    }

    public final Handler<T> remove(@Nonnull Class<? extends Handler<T>> type) {
        return remove(require(type)).handler;
    }

    public final Handler<T> removeFirst() {
        // In a view this removes the handler right after the caller.
        synchronized (origin()) {
            if (head.next == tail) {
                throw new NoSuchElementException();
            }
            return remove(head.next).handler;
        }
    }

    public final Handler<T> removeLast() {
        synchronized (origin()) {
            if (tail.prev == head) {
                throw new NoSuchElementException();
            }
            return remove(tail.prev).handler;
        }
    }

    /**
     * Returns this, while the other replace forms return the handler that was replaced.
     */
    public final Chain<T> replace(@Nonnull Handler<T> originHandler, String name, @Nonnull Handler<T> handler) {
        replace(require(originHandler), name, handler);
        return this;
    }

    public final Handler<T> replace(@Nonnull String originName, String name, @Nonnull Handler<T> handler) {
        return replace(require(originName), name, handler);
    }

    public final Handler<T> replace(@Nonnull Class<? extends Handler<T>> type, @Nonnull Handler<T> handler) {
        return replace(require(type), null, handler);
    }

    public final Handler<T> replace(@Nonnull Class<? extends Handler<T>> type, String name, @Nonnull Handler<T> handler) {
        return replace(require(type), name, handler);
    }

    public final @Nullable Handler<T> first() {
        if (head.next == tail) {
            return null;
        }
        return head.next.handler;
    }

    public final @Nullable Handler<T> last() {
        if (head == tail.prev) {
            return null;
        }
        return tail.prev.handler;
    }

    /**
     * Returns null where the require-based methods would throw.
     */
    public final @Nullable Handler<T> get(String name) {
        Node<T> node = find(name);
        if (node == null) {
            return null;
        }
        return node.handler;
    }

    public final @Nullable Handler<T> get(Class<? extends Handler<T>> type) {
        Node<T> node = find(type);
        if (node == null) {
            return null;
        }
        return node.handler;
    }

    /**
     * The new node's links are set before head.next publishes it, so a reader without the lock
     * that reaches the node finds its next already set.
     */
    private void addFirst(Node<T> node) {
        Node<T> next = head.next;
        node.prev = head;
        node.next = next;
        head.next = node;
        next.prev = node;
    }

    private void addLast(Node<T> node) {
        Node<T> prev = tail.prev;
        node.prev = prev;
        node.next = tail;
        prev.next = node;
        tail.prev = node;
    }

    private void addBefore(Node<T> target, String name, Handler<T> handler) {
        synchronized (origin()) {
            name = filterName(name, handler);
            Node<T> node = new Node<>(origin(), name, handler);
            addBefore(target, node);
        }
    }

    /**
     * Same order as addFirst: fill in the node first, then link it from target.prev.
     */
    private void addBefore(Node<T> target, Node<T> node) {
        node.prev = target.prev;
        node.next = target;
        target.prev.next = node;
        target.prev = node;
    }

    private void addAfter(Node<T> target, String name, Handler<T> handler) {
        synchronized (origin()) {
            name = filterName(name, handler);
            Node<T> node = new Node<>(origin(), name, handler);
            addAfter(target, node);
        }
    }

    private void addAfter(Node<T> target, Node<T> node) {
        node.prev = target;
        node.next = target.next;
        target.next.prev = node;
        target.next = node;
    }

    private Handler<T> replace(Node<T> origin, String name, Handler<T> handler) {
        // A null name is generated; keeping the old name skips the duplicate check, because the
        // node being replaced holds that name.
        assert origin != head && origin != tail;
        if (name == null) {
            name = generateName(handler);
        }

        synchronized (origin()) {
            if (!origin.name.equals(name)) {
                checkNotDuplicate(name);
            }
            Node<T> node = new Node<>(origin(), name, handler);
            replace(origin, node);
        }
        // handler is final, so this is still the old handler after the swap.
        return origin.handler;
    }

    private void replace(Node<T> origin, Node<T> node) {
        Node<T> prev = origin.prev;
        Node<T> next = origin.next;

        node.prev = prev;
        node.next = next;

        prev.next = node;
        next.prev = node;

        // the replaced node now links to its replacement
        origin.prev = node;
        origin.next = node;
    }

    /**
     * The removed node keeps its own prev and next, so an iterator standing on it can still reach
     * its old successor.
     */
    private Node<T> remove(Node<T> node) {
        assert node != head && node != tail;
        synchronized (origin()) {
            Node<T> prev = node.prev;
            Node<T> next = node.next;
            prev.next = next;
            next.prev = prev;
        }
        return node;
    }

    private Node<T> find(@Nonnull String name) {
        // Linear scan from the front; the first match wins.
        for (Node<T> node = head.next; node != tail; node = node.next) {
            if (node.name.equals(name)) {
                return node;
            }
        }
        return null;
    }

    private Node<T> find(@Nonnull Handler<T> handler) {
        for (Node<T> node = head.next; node != tail; node = node.next) {
            if (node.handler == handler) {
                return node;
            }
        }
        return null;
    }

    private Node<T> find(@Nonnull Class<? extends Handler<T>> type) {
        for (Node<T> node = head.next; node != tail; node = node.next) {
            // isAssignableFrom: type A matches a handler of class B when B extends A.
            if (type.isAssignableFrom(node.handler.getClass())) {
                return node;
            }
        }
        return null;
    }

    private Node<T> require(@Nonnull String name) {
        Node<T> node = find(name);
        if (node == null) {
            throw new NoSuchElementException(name);
        }
        return node;
    }

    private Node<T> require(@Nonnull Class<? extends Handler<T>> type) {
        Node<T> node = find(type);
        if (node == null) {
            throw new NoSuchElementException(type.getName());
        }
        return node;
    }

    private Node<T> require(@Nonnull Handler<T> handler) {
        Node<T> node = find(handler);
        if (node == null) {
            throw new NoSuchElementException(handler.getClass().getName());
        }
        return node;
    }

    /**
     * An explicit name that is already taken throws IllegalArgumentException; generated names need
     * no check because generateName picks a free one.
     */
    private String filterName(String name, Handler<T> handler) {
        if (name == null) {
            return generateName(handler);
        }
        checkNotDuplicate(name);
        return name;
    }

    private void checkNotDuplicate(String name) {
        if (find(name) != null) {
            throw new IllegalArgumentException("duplicate handler name: " + name);
        }
    }

    /**
     * For handler class x.y.LogHandler it tries LogHandler#0, then LogHandler#1 and so on until
     * one is not taken.
     */
    private String generateName(Handler<T> handler) {
        String prefix = simpleClassName(handler.getClass()) + "#";
        String name = prefix + "0";
        if (find(name) != null) {
            for (int i = 1; ; ++i) {
                name = prefix + i;
                if (find(name) == null) {
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Keeps everything after the last dot, so a.b.Outer$Inner gives Outer$Inner; a name with no
     * dot is returned whole.
     */
    private static String simpleClassName(Class<?> type) {
        String className = type.getName();
        final int lastDotIdx = className.lastIndexOf('.');
        if (lastDotIdx > -1) {
            return className.substring(lastDotIdx + 1);
        }
        return className;
    }

    private static class Node<T extends Context> {
        /**
         * Volatile because proceed and iteration read the links without holding the lock.
         */
        private volatile Node<T> prev;
        private volatile Node<T> next;
        /**
         * Always the full chain, never a view.
         */
        private final Chain<T> chain;
        private final String name;
        private final Handler<T> handler;

        Node(@Nonnull Chain<T> chain, @Nonnull String name, Handler<T> handler) {
            this.chain = chain;
            this.name = name;
            this.handler = handler;
        }
    }

    /**
     * Its handler is null; it is never called because proceed and find both skip it.
     */
    private static final class Head<T extends Context> extends Node<T> {
        Head(Chain<T> chain) {
            super(chain, HEAD_NAME, null);
        }
    }

    private static final class Tail<T extends Context> extends Node<T> {
        Tail(Chain<T> chain) {
            super(chain, TAIL_NAME, null);
        }
    }

    /**
     * A view that inherits every method, so its changes act on the shared nodes under the full
     * chain's lock.
     */
    private static final class NextChain<T extends Context> extends Chain<T> {
        NextChain(Node<T> head, Node<T> tail) {
            super(head, tail);
        }
    }
}
