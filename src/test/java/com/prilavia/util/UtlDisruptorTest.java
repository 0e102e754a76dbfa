/*
 * Tests UtlDisruptor's single-consumer factory and its name lookups. Each test builds a ring of 8
 * Event slots, starts it, publishes values through the next, get and publish steps, and waits on a
 * latch counted down by the handler. The thread factory stores the consumer thread it creates, so
 * the test can read its stats and deregister it from UtlThread once the disruptor is shut down or
 * halted.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

public class UtlDisruptorTest {
	/**
	 * The ring preallocates these slots, and producers overwrite value in place.
	 */
	static final class Event {
		long value;
	}

	@Test
	public void singleConsumerRunsTheHandlerOnItsThreadAndRecordsItsWaits() throws Exception {
		final List<String> seen = new CopyOnWriteArrayList<String>();
		final CountDownLatch done = new CountDownLatch(3);
		// A one-element array lets the lambda thread factory hand the thread back out to the test.
		final Thread[] consumer = new Thread[1];
		final Disruptor<Event> disruptor = UtlDisruptor.createSingleConsumerDisruptor(Event::new, 8, r -> consumer[0] = new Thread(r, "consumer"),
				ProducerType.SINGLE, UtlDisruptor.getWaitStrategy("Blocking", false), (event, sequence, endOfBatch) -> {
					seen.add(Thread.currentThread().getName() + ":" + event.value);
					done.countDown();
				});
		disruptor.start();
		try {
			final RingBuffer<Event> ring = disruptor.getRingBuffer();
			for (int i = 1; i <= 3; i++) {
				// Claims a slot, fills it and publishes it, in that order, so the consumer sees
				// the new value.
				final long sequence = ring.next();
				ring.get(sequence).value = i * 10;
				ring.publish(sequence);
			}
			assertTrue(done.await(5, TimeUnit.SECONDS));
			assertEquals(List.of("consumer:10", "consumer:20", "consumer:30"), seen);
			// The Blocking strategy leaves a nonzero wait count in the consumer thread's stats.
			assertTrue(UtlThread.getThreadStats(consumer[0]).getWaitCount() > 0);
		} finally {
			disruptor.shutdown();
			UtlThread.deregister(consumer[0]);
		}
	}

	/**
	 * Implements both handler interfaces, and the failures list shows that the disruptor routes
	 * event exceptions back to it.
	 */
	static final class SelfHandlingHandler implements EventHandler<Event>, ExceptionHandler<Event> {
		final List<Long> failed = new CopyOnWriteArrayList<Long>();
		final CountDownLatch done = new CountDownLatch(5);

		@Override
		public void onEvent(Event event, long sequence, boolean endOfBatch) {
			// Counts down before throwing, so event 3 still counts toward the latch of five.
			done.countDown();
			if (event.value == 3) {
				throw new IllegalStateException("event 3");
			}
		}

		@Override
		public void handleEventException(Throwable ex, long sequence, Event event) {
			failed.add(event.value);
		}

		@Override
		public void handleOnStartException(Throwable ex) {
		}

		@Override
		public void handleOnShutdownException(Throwable ex) {
		}
	}

	@Test
	public void aHandlerThatIsItsOwnExceptionHandlerHandlesItsFailuresAndGoesOn() throws Exception {
		final SelfHandlingHandler handler = new SelfHandlingHandler();
		final Thread[] consumer = new Thread[1];
		final Disruptor<Event> disruptor = UtlDisruptor.createSingleConsumerDisruptor(Event::new, 8, r -> consumer[0] = new Thread(r, "consumer"),
				ProducerType.SINGLE, UtlDisruptor.getWaitStrategy("Blocking", false), handler);
		disruptor.start();
		try {
			final RingBuffer<Event> ring = disruptor.getRingBuffer();
			for (int i = 1; i <= 5; i++) {
				final long sequence = ring.next();
				ring.get(sequence).value = i;
				ring.publish(sequence);
			}
			assertTrue(handler.done.await(5, TimeUnit.SECONDS)); // events 4 and 5 consumed too
			assertEquals(List.of(3L), handler.failed);
		} finally {
			disruptor.halt(); // shutdown() would wait forever on a consumer that died
			UtlThread.deregister(consumer[0]);
		}
	}

	@Test
	public void waitStrategiesAndProducerTypesByName() {
		// A null name gives Blocking, and names match in any case.
		assertTrue(UtlDisruptor.getWaitStrategy(null, false) instanceof BlockingWaitStrategy);
		assertTrue(UtlDisruptor.getWaitStrategy("sleeping", false) instanceof SleepingWaitStrategy);
		assertTrue(UtlDisruptor.getWaitStrategy("Yielding", true) instanceof YieldingWaitStrategy);
		assertTrue(UtlDisruptor.getWaitStrategy("BUSYSPIN", false) instanceof BusySpinWaitStrategy);
		for (String name : new String[] { "Blocking", "Sleeping", "Yielding", "BusySpin" }) {
			// Each strategy maps back to its canonical name.
			assertEquals(name, UtlDisruptor.waitStrategyToStr(UtlDisruptor.getWaitStrategy(name, false)));
		}
		assertThrows(IllegalArgumentException.class, () -> UtlDisruptor.getWaitStrategy("Napping", false));
		// Legacy claim-strategy names map to producer types in any case; an unknown name such as
		// Both throws.
		assertEquals(ProducerType.MULTI, UtlDisruptor.legacyClaimStrategyStrToProducerType("MultiThreadedSufficientCores"));
		assertEquals("SingleThreaded", UtlDisruptor.toProducerTypeStr(UtlDisruptor.legacyClaimStrategyStrToProducerType("singlethreaded")));
		assertThrows(IllegalArgumentException.class, () -> UtlDisruptor.legacyClaimStrategyStrToProducerType("Both"));
	}
}
