/*
 * Checks UtlReentrantReadWriteLock with real threads: readers share the lock, a writer excludes
 * them, a waiting writer holds off new readers while existing holders may re-enter, and releasing
 * an unheld lock throws. The main thread orders the others by polling their states with
 * awaitBlocked. Waiting for the lock shows as WAITING, while the writer's bounded latch wait shows
 * as TIMED_WAITING.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtlReentrantReadWriteLockTest {
	/** Waits (at most 5 s) until the thread blocks. */
	static void awaitBlocked(final Thread thread) throws InterruptedException {
		// Polls every 10 ms up to 500 times. Only WAITING is accepted, which is how a thread
		// blocked on this lock shows.
		for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		assertEquals(Thread.State.WAITING, thread.getState());
	}

	static Thread start(final String name, final Runnable body) {
		final Thread thread = new Thread(body, name);
		thread.start();
		return thread;
	}

	@Test
	public void oneWriterExcludesReadersAndIsPreferredOverNewOnes() throws Exception {
		final UtlReentrantReadWriteLock lock = UtlReentrantReadWriteLock.create("rwtest");
		final List<String> log = new CopyOnWriteArrayList<String>();
		final CountDownLatch writerMayRelease = new CountDownLatch(1);

		// The main thread now holds two read holds.
		lock.getReadLock();
		lock.getReadLock(); // re-entrant
		final Thread reader = start("reader", () -> {
			lock.getReadLockUninterrupted(); // no writer yet: readers share
			log.add("reader");
			lock.releaseReadLock();
		});
		// The reader gets in while main holds reads, since no writer is waiting yet.
		reader.join(5000);
		assertEquals(List.of("reader"), log);

		final Thread writer = start("writer", () -> {
			lock.getWriteLockUninterrupted();
			lock.getWriteLockUninterrupted(); // re-entrant
			log.add("writer");
			try {
				writerMayRelease.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			lock.releaseWriteLock();
			lock.releaseWriteLock();
		});
		// The writer blocks because main still holds its read holds.
		awaitBlocked(writer);
		final Thread late = start("late reader", () -> {
			lock.getReadLockUninterrupted();
			log.add("late reader");
			lock.releaseReadLock();
		});
		awaitBlocked(late); // a writer is waiting, so new readers wait too
		lock.getReadLock(); // but a holder may still re-enter
		lock.releaseReadLock();
		lock.releaseReadLock();
		// Main took a third hold and released two of them. One hold remains, so the writer still
		// waits.
		assertEquals(Thread.State.WAITING, writer.getState());
		lock.releaseReadLock(); // the last hold goes: the writer gets in
		// TIMED_WAITING means the writer now holds the lock and is parked in its bounded latch
		// wait.
		for (int i = 0; i < 500 && writer.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(10);
		}
		assertEquals(Thread.State.TIMED_WAITING, writer.getState());
		// The late reader stays blocked while the writer holds the lock.
		assertEquals(Thread.State.WAITING, late.getState());
		assertEquals(List.of("reader", "writer"), log);
		// The writer releases both holds, and only then does the late reader log.
		writerMayRelease.countDown();
		writer.join(5000);
		late.join(5000);
		assertEquals(List.of("reader", "writer", "late reader"), log);
	}

	@Test
	public void releasingAnUnheldLockFails() throws Exception {
		final UtlReentrantReadWriteLock lock = UtlReentrantReadWriteLock.create("rwtest");
		// Each message names which lock was not owned.
		assertEquals("read lock not owned", assertThrows(IllegalStateException.class, lock::releaseReadLock).getMessage());
		assertEquals("write lock not owned", assertThrows(IllegalStateException.class, lock::releaseWriteLock).getMessage());
		lock.getWriteLock();
		lock.getReadLock(); // the writer may also read
		lock.releaseReadLock();
		lock.releaseWriteLock();
		// The writer's single hold is gone, so a second release fails.
		assertThrows(IllegalStateException.class, lock::releaseWriteLock);
		lock.getReadLock();
		lock.releaseReadLock();
		// The same applies to the read lock after its one hold is released.
		assertThrows(IllegalStateException.class, lock::releaseReadLock);
	}
}
