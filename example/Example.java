import ej.util.map.WeakValueHashMap;

// Puts values under a few keys, reads them back, removes one, prints the views, then shows an
// entry whose value nothing else holds dropping out once the GC has run.
public class Example {
	public static void main(String[] args) throws InterruptedException {
		WeakValueHashMap<String, Object> map = new WeakValueHashMap<>();
		map.put("a", "apple");
		map.put("b", "banana");
		map.put("c", "cherry");
		System.out.println("get(a) = " + map.get("a") + ", containsValue(banana) = " + map.containsValue("banana"));
		System.out.println("remove(c) = " + map.remove("c"));
		System.out.println("entrySet = " + map.entrySet() + ", keySet = " + map.keySet() + ", values = " + map.values());

		map.put("temp", new Object());
		System.out.println("before GC: size = " + map.size() + ", containsKey(temp) = " + map.containsKey("temp"));
		for (int i = 0; i < 100 && map.containsKey("temp"); i++) {
			System.gc();
			Thread.sleep(20);
		}
		System.out.println("after GC: size = " + map.size() + ", containsKey(temp) = " + map.containsKey("temp"));
	}
}
