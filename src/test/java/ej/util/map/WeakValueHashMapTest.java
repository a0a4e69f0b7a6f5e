/*
 * Exercises WeakValueHashMap through its public Map operations: construction, put and lookup,
 * equality-based value search including null, removal, counting, the entry, key and value views,
 * and the dropping of entries whose values are no longer reachable elsewhere. The reclaim tests
 * call gcUntil and then assert, so they pass only if the collector clears the value within its
 * bound.
 */
package ej.util.map;

import static org.junit.jupiter.api.Assertions.*;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

public class WeakValueHashMapTest {

	// Runs the GC, in a bounded loop with short sleeps, until done holds or the loop ends.
	private static void gcUntil(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each collection, so an already true condition returns at
		// once; at most 100 rounds of 20 ms, about two seconds, are spent, and a timeout surfaces
		// as the caller's following assertion failing.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			System.gc();
			Thread.sleep(20);
		}
	}

	@Test
	public void makeMap() {
		assertTrue(new WeakValueHashMap<String, String>().isEmpty());
		assertTrue(new WeakValueHashMap<String, String>(4).isEmpty());
		assertThrows(IllegalArgumentException.class, () -> new WeakValueHashMap<String, String>(-1));
	}

	@Test
	public void putAndLookUp() {
		WeakValueHashMap<String, String> m = new WeakValueHashMap<>();
		assertNull(m.put("a", "apple"));
		// put returns the value it replaced, here "apple", and null for a new key.
		assertEquals("apple", m.put("a", "apricot"));
		m.putAll(Map.of("b", "banana"));
		assertEquals("apricot", m.get("a"));
		assertEquals("banana", m.get("b"));
		assertTrue(m.containsKey("b"));
		assertFalse(m.containsKey("c"));
	}

	@Test
	public void containsValueComparesWithEquals() {
		WeakValueHashMap<String, Object> m = new WeakValueHashMap<>();
		// The local keeps this value strongly reachable, so the entry cannot be reclaimed during
		// the test; 1000 lies outside the range Integer boxing must cache, so the later lookup
		// checks equals rather than identity.
		Integer n = 1000;
		m.put("n", n);
		m.put("p", "pear");
		assertTrue(m.containsValue(1000));
		assertTrue(m.containsValue(new String("pear")));
		// null is absent until an entry explicitly maps a key to null.
		assertFalse(m.containsValue(null));
		m.put("z", null);
		assertTrue(m.containsValue(null));
	}

	@Test
	public void containsKeyDropsReclaimedEntry() throws InterruptedException {
		WeakValueHashMap<String, Object> m = new WeakValueHashMap<>();
		// Nothing but the map refers to this Object, so the collector may reclaim it.
		m.put("x", new Object());
		gcUntil(() -> !m.containsKey("x"));
		assertFalse(m.containsKey("x"));
	}

	@Test
	public void removeEntries() {
		WeakValueHashMap<String, String> m = new WeakValueHashMap<>();
		m.put("a", "apple");
		m.put("b", "banana");
		assertEquals("apple", m.remove("a"));
		assertNull(m.remove("a"));
		assertFalse(m.containsKey("a"));
		m.clear();
		assertNull(m.get("b"));
		assertTrue(m.isEmpty());
	}

	@Test
	public void count() {
		WeakValueHashMap<String, String> m = new WeakValueHashMap<>();
		m.put("a", "apple");
		m.put("b", "banana");
		assertEquals(2, m.size());
		assertFalse(m.isEmpty());
	}

	@Test
	public void views() {
		WeakValueHashMap<String, String> m = new WeakValueHashMap<>();
		m.put("a", "apple");
		m.put("b", "banana");
		assertEquals(Set.of(new AbstractMap.SimpleEntry<>("a", "apple"), new AbstractMap.SimpleEntry<>("b", "banana")), m.entrySet());
		assertEquals(Set.of("a", "b"), m.keySet());
		assertEquals(Set.of("apple", "banana"), Set.copyOf(m.values()));
		// Removing through the key view writes through to the map itself.
		m.keySet().remove("a");
		assertNull(m.get("a"));
		assertEquals(List.of("banana"), List.copyOf(m.values()));
	}

	@Test
	public void reclaimedValueDropsOut() throws InterruptedException {
		WeakValueHashMap<String, Object> m = new WeakValueHashMap<>();
		m.put("x", new Object());
		gcUntil(() -> m.size() == 0);
		assertEquals(0, m.size());
		assertNull(m.get("x"));
	}

	@Test
	public void reclaimedReplacedValueKeepsNewerEntry() throws InterruptedException {
		WeakValueHashMap<String, Object> m = new WeakValueHashMap<>();
		Object newer = new Object();
		// The replaced value's reference is often queued only after put's cleanup has run; a later
		// cleanup must leave the newer entry in place.
		for (int i = 0; i < 10; i++) {
			// This value loses its last reference when the next put replaces it, while newer stays
			// held by the local.
			m.put("k", new Object());
			System.gc();
			m.put("k", newer);
			Thread.sleep(20);
			assertEquals(1, m.size());
			assertSame(newer, m.get("k"));
		}
	}
}
