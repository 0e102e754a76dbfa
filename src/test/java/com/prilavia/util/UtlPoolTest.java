/*
 * Tests UtlPool: registration with UtlPoolRegistry and its add and remove events,
 * last-in-first-out reuse counted as gets, hits and misses, growth by doubling up to a maximum
 * with eviction beyond it, clamped preallocated pools, the stats text, and a detached wash
 * switched on by a system property. Thing records the thread that ran its init and holds its pool,
 * and FACTORY makes a new Thing on each miss. The pool helper builds threaded pools under the
 * "utltest" prefix. runJava starts a test's main in a new JVM; the detached-wash switch is read
 * when the pool classes load, and UtlNetTest reuses it for the same reason.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtlPoolTest {
	public static final class Thing implements UtlPool.Item<Thing> {
		UtlPool<Thing> pool;
		/**
		 * volatile because init can run on a pool washer thread while main reads the field from
		 * its own thread.
		 */
		volatile String washedBy;

		@Override
		public Thing init() {
			// init records the name of the thread that ran it; main prints this to show which
			// thread washed the item.
			washedBy = Thread.currentThread().getName();
			return this;
		}

		@Override
		public Thing setPool(UtlPool<Thing> pool) {
			this.pool = pool;
			return this;
		}

		@Override
		public UtlPool<Thing> getPool() {
			return pool;
		}
	}

	static final UtlPool.Factory<Thing> FACTORY = new UtlPool.Factory<Thing>() {
		@Override
		public Thing createItem(Object context) {
			return new Thing();
		}

		@Override
		public Thing[] createItemArray(int size) {
			return new Thing[size];
		}
	};

	static UtlPool<Thing> pool(String name, int initial, int max) {
		return UtlPool.create("utltest", name, FACTORY, UtlPool.Params.create().setInitialCapacity(initial).setMaxCapacity(max).setThreaded(true));
	}

	@Test
	public void poolReusesItemsAndTellsTheRegistry() {
		final List<String> events = new ArrayList<String>();
		final UtlPoolRegistry.EventHandler handler = new UtlPoolRegistry.EventHandler() {
			@Override
			public void onPoolAdded(UtlPool<?> pool) {
				events.add("added " + pool.key());
			}

			@Override
			public void onPoolRemoved(UtlPool<?> pool) {
				events.add("removed " + pool.key());
			}
		};
		// The handler passed here is the one removed in finally. The events assertion below shows
		// it receives this pool's add and remove, and removing it stops later tests from adding to
		// this list.
		UtlPoolRegistry.getInstance().getValues(handler);
		try {
			final UtlPool<Thing> pool = pool("job", 4, 8);
			assertTrue(pool.key().startsWith("utltest.job."));
			assertSame(pool, UtlPoolRegistry.getInstance().get(pool.key()));
			assertTrue(UtlPoolRegistry.getInstance().getValues(null).contains(pool, true));

			// The pool is empty and not preallocated, so both gets miss and the factory creates
			// two Things.
			final Thing a = pool.get(null), b = pool.get(null);
			assertSame(pool, a.getPool());
			pool.put(a);
			pool.put(b);
			assertEquals(2, pool.size());
			// a then b were put back, so b comes out first. That makes three gets: two misses and
			// one hit.
			assertSame(b, pool.get(null)); // last in, first out
			assertEquals(3, pool.stats().gets());
			assertEquals(2, pool.stats().misses());
			assertEquals(1, pool.stats().hits());

			final List<Thing> flushed = new ArrayList<Thing>();
			// flush hands each remaining item (only a) to the consumer and leaves the pool empty.
			pool.flush(flushed::add);
			assertEquals(1, flushed.size());
			assertSame(a, flushed.get(0));
			assertEquals(0, pool.size());

			pool.close();
			assertTrue(pool.isClosed());
			assertNull(UtlPoolRegistry.getInstance().get(pool.key()));
			// A closed pool is gone from the registry, and get on it throws IllegalStateException.
			assertThrows(IllegalStateException.class, () -> pool.get(null));
			// Exactly one add and one remove were reported, both for this pool's key.
			assertEquals(List.of("added " + pool.key(), "removed " + pool.key()), events);
		} finally {
			UtlPoolRegistry.getInstance().removeHandler(handler);
		}
	}

	@Test
	public void poolGrowsByDoublingUpToMaxCapacityThenEvicts() {
		final UtlPool<Thing> pool = pool("grow", 2, 5);
		final List<Thing> evicted = new ArrayList<Thing>();
		pool.setEvictedItemReceiver(evicted::add);
		final Thing[] things = new Thing[6];
		for (int i = 0; i < things.length; i++) {
			// All six gets miss because the pool starts empty, so six distinct Things exist.
			things[i] = pool.get(null);
		}
		final int[] capacities = new int[things.length];
		for (int i = 0; i < things.length; i++) {
			pool.put(things[i]);
			// Capacity is recorded after each put to trace the growth.
			capacities[i] = pool.capacity();
		}
		// Trace: initial capacity 2 holds the first two puts, the third doubles it to 4, the fifth
		// would double to 8 but is clamped to the maximum 5, and the sixth finds 5 items in place.
		// That gives two growths and one evict, and the evicted item is things[5].
		assertArrayEquals(new int[] { 2, 2, 4, 4, 5, 5 }, capacities);
		assertEquals(5, pool.size());
		assertEquals(2, pool.stats().growths());
		assertEquals(1, pool.stats().evicts());
		assertEquals(List.of(things[5]), evicted);
		pool.close();

		// the first array never exceeds the cap, and preallocation fills it
		final UtlPool<Thing> clamped = UtlPool.create("utltest", "clamp", FACTORY,
				UtlPool.Params.create().setInitialCapacity(8).setMaxCapacity(3).setPreallocate(true));
		// The initial 8 exceeds the maximum 3, so the first array has 3 slots and preallocation
		// fills all of them.
		assertEquals(3, clamped.capacity());
		assertEquals(3, clamped.size());
		assertEquals(3, clamped.stats().preallocated());
		// Once the pool is created its params can't change: the setter throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> clamped.params().setMaxCapacity(9));
		clamped.close();
	}

	@Test
	public void statsTextCountsHits() {
		final UtlPool<Thing> pool = pool("stats", 4, 4);
		pool.put(pool.get(null));
		pool.get(null);
		final String text = pool.stats().toString();
		// One get was put back (puts 1), and the second get found it (hits 1).
		assertTrue(text, text.contains("puts: 1,"));
		assertTrue(text, text.contains("hits: 1,"));
		// "puts:" appears only once in the text.
		assertEquals(text, text.indexOf("puts:"), text.lastIndexOf("puts:"));
		pool.close();
	}

	/**
	 * Run in a JVM of its own by {@link #detachedWashIsSwitchedOnByTheOneKey()}: the switch is read when
	 * the pool classes load.
	 */
	public static void main(String[] args) throws Exception {
		final UtlPool<Thing> pool = pool("wash", 4, 4);
		final Thing thing = pool.get(null);
		pool.put(thing);
		// Polls every 10 ms up to 500 times (about 5 s) for the washer thread to finish washing
		// the returned item.
		for (int i = 0; i < 500 && pool.stats().detachedWashes() == 0; i++) {
			Thread.sleep(10);
		}
		System.out.println("detached=" + UtlPool.isDetachedWashEnabled() + " params=" + pool.params().isDetachedWash() + " washer="
				+ thing.washedBy + " dwashes=" + pool.stats().detachedWashes() + " size=" + pool.size());
	}

	@Test
	public void detachedWashIsSwitchedOnByTheOneKey() throws Exception {
		// The property name comes from UtlConstants, so the test turns the switch on by its one
		// key.
		final String out = runJava(UtlPoolTest.class, "-D" + UtlConstants.POOL_DETACHEDWASH_PROPNAME + "=true");
		// The switch reaches both the class and the pool params. The item was washed once on the
		// thread "X-Pool-Washer" and is back in the pool (size 1).
		assertTrue(out, out.contains("detached=true params=true washer=X-Pool-Washer dwashes=1 size=1"));
	}

	/**
	 * Runs a test class's main in a new JVM on this class path and returns what it printed (stdout
	 * and stderr).
	 */
	static String runJava(Class<?> mainClass, String... flags) throws Exception {
		final List<String> command = new ArrayList<String>();
		// Runs the same java binary as this JVM, so the child matches it.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(List.of(flags));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass.getName()));
		// Standard error is merged into standard output, so one stream carries both.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			// The output is read to its end before waitFor, so the child can't stall on a full
			// pipe.
			in.transferTo(out);
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// A nonzero exit fails with the child's output as the message.
		assertEquals(out.toString(), 0, process.exitValue());
		return out.toString();
	}
}
