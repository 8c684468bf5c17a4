// Stands in for the Android support library class android.support.v4.util.ArrayMap (called by the
// ViewPropertyObjectAnimator library), built on the framework class android.util.ArrayMap.
package android.support.v4.util;

import java.util.AbstractMap;
import java.util.Set;

public class ArrayMap<K, V> extends AbstractMap<K, V> {
    private final android.util.ArrayMap<K, V> mMap = new android.util.ArrayMap<>();

    @Override
    public Set<Entry<K, V>> entrySet() {
        return mMap.entrySet();
    }

    @Override
    public V put(K key, V value) {
        return mMap.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return mMap.remove(key);
    }
}
