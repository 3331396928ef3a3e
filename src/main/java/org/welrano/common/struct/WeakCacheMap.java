package org.welrano.common.struct;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A cache map whose values are held weakly: a value stays only while it is in use elsewhere.
 */
public class WeakCacheMap<K, V> extends CacheMap<K, V> {

    private static class WeakValue<K, V> extends WeakReference<V> implements KeyedReference<K> {
        private final K key;

        WeakValue(K key, V value, ReferenceQueue<? super V> queue) {
            super(value, queue);
            this.key = key;
        }

        @Override
        public K getKey() {
            return key;
        }
    }

    @Override
    Reference<V> newReference(K key, V value, ReferenceQueue<V> queue) {
        return new WeakValue<K, V>(key, value, queue);
    }
}
