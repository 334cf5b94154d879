/*
 * Checks ByteWorker's queue. Bytes enqueued with a codec are stored on a daemon worker thread,
 * which ends once idle, leaves workerState at 0, and is replaced by a new thread on the next
 * enqueue, even after an item throws. Callback items must reach their listener whether
 * flushPending, a runQueue call on the test thread or flushDeferred delivers them. The idle waits
 * must keep a pending interrupt.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ByteWorkerTest
{
	/**
	 * Counts down a latch and records the thread once the real store has run, so a test can wait
	 * for the item and see which thread took it.
	 */
	private static final class RecordingCodec extends ByteCodec
	{
		final CountDownLatch stored = new CountDownLatch(1);
		final AtomicReference<Thread> storedOn = new AtomicReference<>();

		@Override
		void store(int id, byte[] data, int length)
		{
			super.store(id, data, length);
			storedOn.set(Thread.currentThread());
			stored.countDown();
		}
	}

	/**
	 * Enqueues one item and waits up to 5 seconds for it. It then checks that the item was stored
	 * on the thread WorkerHolder names, and that encoding the id gives the same bytes back.
	 */
	private static Thread processOnWorker(int id, byte[] data) throws InterruptedException
	{
		RecordingCodec codec = new RecordingCodec();
		ByteWorker.enqueueBytes(id, data, codec);
		assertTrue(codec.stored.await(5, TimeUnit.SECONDS));
		Thread worker = WorkerHolder.thread;
		assertSame(worker, codec.storedOn.get());
		assertArrayEquals(data, codec.encode(id, (byte) 0));
		return worker;
	}

	/**
	 * Once the queue is idle, the worker must end within 2 seconds and leave workerState at 0.
	 */
	private static void endWhenIdle(Thread worker) throws InterruptedException
	{
		ByteWorker.awaitIdle();
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertEquals(0, ByteWorker.workerState);
	}

	@Test
	void queuedBytesAreProcessedOnWorkerThreadThatEndsWhenIdle() throws InterruptedException
	{
		Thread worker = processOnWorker(7, new byte[] {1, 2, 3});
		assertTrue(worker.isDaemon());
		endWhenIdle(worker);

		// An enqueue after the first thread has ended gets a different thread.
		Thread next = processOnWorker(8, new byte[] {4});
		assertNotSame(worker, next);
		endWhenIdle(next);
	}

	@Test
	void failingItemEndsWorkerSoNextEnqueueStartsAnother() throws InterruptedException
	{
		// The store throws, yet the worker thread still ends with workerState at 0, and the next
		// item is processed on a new worker.
		ByteWorker.enqueueBytes(1, new byte[] {1}, new ByteCodec()
		{
			@Override
			void store(int id, byte[] data, int length)
			{
				throw new IllegalStateException("store failed");
			}
		});
		WorkerHolder.thread.join(2000);
		assertEquals(0, ByteWorker.workerState);
		endWhenIdle(processOnWorker(2, new byte[] {5}));
	}

	private static void flushUntil(List<String> delivered, int count) throws InterruptedException
	{
		// Calls flushPending every 10 ms, at most 200 times (about 2 seconds), until the listener
		// has seen count items. It then waits for the started worker to end.
		for (int i = 0; i < 200 && delivered.size() < count; i++, Thread.sleep(10))
		{
			ByteWorker.flushPending();
		}
		assertEquals(count, delivered.size());
		WorkerHolder.thread.join(2000);
	}

	@Test
	void callbackItemsReachListenerWhicheverLoopRunsThem() throws InterruptedException
	{
		ByteCodec codec = new ByteCodec();
		// Stores two bytes under id 4 first, so every callback reports 4:2.
		ByteCodec.process(codec, 4, new byte[] {9, 8}, 2, 0);
		List<String> delivered = new CopyOnWriteArrayList<>();
		Listener listener = (c, id, data, failed, guard) -> delivered.add(id + ":" + data.length);

		ByteWorker.enqueueCallback(4, codec, listener);
		flushUntil(delivered, 1);
		ByteWorker.enqueueCallbackLater(4, codec, listener);
		flushUntil(delivered, 2);

		// Holding the queue keeps each enqueue's worker thread from the items, so the loops run here.
		List<Thread> workers = new ArrayList<>();
		synchronized (ByteWorker.requestQueue)
		{
			ByteWorker.enqueueCallback(4, codec, listener);
			workers.add(WorkerHolder.thread);
			// Three loop entry points each run a queued item on this thread: runQueue with a
			// worker, runQueue with null, and runQueueChecked with null.
			ByteWorker.runQueue(new ByteWorker());
			ByteWorker.enqueueCallback(4, codec, listener);
			workers.add(WorkerHolder.thread);
			ByteWorker.runQueue(null);
			ByteWorker.enqueueCallback(4, codec, listener);
			workers.add(WorkerHolder.thread);
			ByteWorker.runQueueChecked(null);
		}
		ByteWorker.flushDeferred();
		// Five deliveries in all: two through flushPending and three from the loops held above,
		// with flushDeferred run last.
		assertEquals(List.of("4:2", "4:2", "4:2", "4:2", "4:2"), delivered);
		for (Thread worker : workers)
		{
			// Waits for each thread those three enqueues started, so none outlives the test.
			worker.join(2000);
		}
	}

	@Test
	void interruptedWaitKeepsTheInterrupt() throws InterruptedException
	{
		Thread worker = processOnWorker(3, new byte[] {1});
		// The wait must return while this thread is interrupted and leave the flag set.
		// Thread.interrupted then clears it, so the waits in endWhenIdle are not cut short.
		Thread.currentThread().interrupt();
		ByteWorker.awaitIdle();
		assertTrue(Thread.interrupted());
		endWhenIdle(worker);

		worker = processOnWorker(3, new byte[] {2});
		Thread.currentThread().interrupt();
		ByteWorker.awaitIdleAll();
		assertTrue(Thread.interrupted());
		endWhenIdle(worker);
	}
}
