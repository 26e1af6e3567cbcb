package top.weldenix.chain;

/**
 * An immutable pair, as yielded by iterating a Chain: the handler's name first, the handler second.
 */
public class Pair<K, V> {
    private final K first;
    private final V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public K first() {
        return first;
    }

    public V second() {
        return second;
    }
}
