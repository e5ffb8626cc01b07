package cz.evtelor.mule.license.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * Generic helper class to hold two values of different types to have to simple holder of routes.
 * 
 *
 * @param <K> Type of first object in the pair.
 * @param <V> Type of second object in the pair.
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K first;
    private final V second;

    public Pair(K first, V second) {
        super();
        this.first = first;
        this.second = second;
    }

    public K getFirst() {
        return first;
    }
    
    public V getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return String.format("{%s:%s}", first, second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Pair) {
            final Pair<?, ?> route = (Pair<?, ?>) obj;
            return Objects.equals(first, route.getFirst()) && Objects.equals(second, route.getSecond());
        }

        return false;
    }

}
