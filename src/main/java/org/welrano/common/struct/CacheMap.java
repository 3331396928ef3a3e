package org.welrano.common.struct;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map for caches: its values are held softly, so the garbage collector may drop them when
 * memory is short. A dropped value reads as absent; the caller then loads it again.
 */
public class CacheMap<K, V> extends AbstractMap<K, V> {

    /**
     * A reference to a value that remembers the key of its entry.
     */
    interface KeyedReference<K> {
        K getKey();
    }

    private static class SoftValue<K, V> extends SoftReference<V> implements KeyedReference<K> {
        private final K key;

        SoftValue(K key, V value, ReferenceQueue<? super V> queue) {
            super(value, queue);
            this.key = key;
        }

        @Override
        public K getKey() {
            return key;
        }
    }

    private final Map<K, Reference<V>> map = new HashMap<K, Reference<V>>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    /**
     * Creates the reference holding a value; the reference must implement
     * {@link KeyedReference} and be registered with the queue.
     */
    Reference<V> newReference(K key, V value, ReferenceQueue<V> queue) {
        return new SoftValue<K, V>(key, value, queue);
    }

    /**
     * Removes the entries whose value has been collected.
     */
    @SuppressWarnings("unchecked")
    private void purge() {
        Reference<? extends V> ref = queue.poll();
        while (ref != null) {
            K key = ((KeyedReference<K>) ref).getKey();
            // The key may have been given a new value since.
            if (map.get(key) == ref) {
                map.remove(key);
            }
            ref = queue.poll();
        }
    }

    @Override
    public V get(Object key) {
        purge();
        Reference<V> ref = map.get(key);
        return (ref == null) ? null : ref.get();
    }

    @Override
    public V put(K key, V value) {
        purge();
        Reference<V> old = map.put(key, newReference(key, value, queue));
        return (old == null) ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        purge();
        Reference<V> old = map.remove(key);
        return (old == null) ? null : old.get();
    }

    @Override
    public void clear() {
        map.clear();
        purge();
    }

    /**
     * @return a copy of the entries whose value is still there
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        purge();
        Set<Map.Entry<K, V>> result = new HashSet<Map.Entry<K, V>>();
        for (Map.Entry<K, Reference<V>> entry : map.entrySet()) {
            V value = entry.getValue().get();
            if (value != null) {
                result.add(new AbstractMap.SimpleImmutableEntry<K, V>(entry.getKey(), value));
            }
        }
        return result;
    }
}
