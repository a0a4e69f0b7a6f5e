package ej.util.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Hash table based implementation of the Map interface, with weak values.
 * Keys are held strongly, values weakly: once a value has been reclaimed by the GC,
 * its entry is dropped from the map.
 */
public class WeakValueHashMap<K, V> implements Map<K, V> {
/**
 * Default capacity for a WeakValueHashMap instance.
 */
	public static final int INITIAL_CAPACITY = 16;
	private final Map<K, WeakValue> map;
	private final ReferenceQueue<V> queue;

	/**
	 * Creates a WeakValueHashMap.
	 */
	public WeakValueHashMap() {
		this(INITIAL_CAPACITY);
	}
	
	/**
	 * Creates a WeakValueHashMap with a specific initial capacity
	 * @param initialCapacity the initial capacity of this hash map.
	 * @throws IllegalArgumentException if the initial capacity is negative.
	 */
	public WeakValueHashMap(int initialCapacity) {
		this.map = new HashMap<K,WeakValue>(initialCapacity);
		queue = new ReferenceQueue<V>();
	}

	/**
	 * Each reference carries its key so that cleanup can still find the map entry after the
	 * referent is cleared and get() returns null.
	 */
	private class WeakValue extends WeakReference<V> {
		K key;
		public WeakValue(K key, V referent, ReferenceQueue<V> q) {
			super(referent, q);
			this.key = key;
		}
	}

	// Drops the entries whose values have been reclaimed by the GC.
	private void cleanup() {
		// poll() never blocks, so the loop ends as soon as the queue is empty.
		while (true) {
			@SuppressWarnings("unchecked")
			WeakValue weakValue = (WeakValue) queue.poll();
			if (weakValue == null) {
				return;
			}
			// The key may have been mapped to a newer value since.
			if (this.map.get(weakValue.key) == weakValue) {
				this.map.remove(weakValue.key);
			}
		}
	}

	private V getValue(WeakValue weakValue) {
		return (weakValue == null) ? null : weakValue.get();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#clear()
	 */
	public void clear() {
		this.map.clear();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	public boolean containsKey(Object key) {
		cleanup();
		return this.map.containsKey(key);
	}

	/* (non-Javadoc)
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	public boolean containsValue(Object value) {
		cleanup();
		for (WeakValue weakValue : this.map.values()) {
			// Values are compared with equals(), null matching null; a reclaimed value reads as null here.
			if (Objects.equals(value, getValue(weakValue))) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.Map#entrySet()
	 */
	public Set<Entry<K, V>> entrySet() {
		cleanup();
		Set<Map.Entry<K, V>> result = new HashSet<Map.Entry<K, V>>();
		for (Map.Entry<K, WeakValue> entry : this.map.entrySet()) {
			// Entries are copies, so setValue on them never writes back to this map. A value
			// cleared after cleanup shows as null.
			result.add(new AbstractMap.SimpleEntry<K, V>(entry.getKey(), getValue(entry.getValue())));
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public V get(Object key) {
		// No cleanup here: a key whose value was reclaimed still maps to a reference, and it reads
		// as null.
		return getValue(this.map.get(key));
	}

	/* (non-Javadoc)
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty() {
		cleanup();
		return this.map.isEmpty();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#keySet()
	 */
	public Set<K> keySet() {
		cleanup();
		// This is the backing map's live key view, so removing a key from it removes the entry.
		return this.map.keySet();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	public V put(K key, V value) {
		cleanup();
		WeakValue weakValue = new WeakValue(key, value, queue);
		// The displaced reference stays registered with the queue; cleanup's identity check keeps
		// it from removing this newer entry.
		return getValue(this.map.put(key, weakValue));
	}

	/* (non-Javadoc)
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	public V remove(Object key) {
		return getValue(this.map.remove(key));
	}

	/* (non-Javadoc)
	 * @see java.util.Map#size()
	 */
	public int size() {
		cleanup();
		return this.map.size();
	}

	/* (non-Javadoc)
	 * @see java.util.Map#values()
	 */
	public Collection<V> values() {
		cleanup();
		Collection<V> result = new ArrayList<V>(size());
		for (WeakValue weakValue : this.map.values()) {
			result.add(getValue(weakValue));
		}
		return result;
	}
}
