package unnamed;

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

		Thread next = processOnWorker(8, new byte[] {4});
		assertNotSame(worker, next);
		endWhenIdle(next);
	}
}
