/*
 * Runs byte work on a background daemon thread fed by a shared request queue. Each enqueue method
 * adds a QueueItem to requestQueue and, under lock, starts a new worker thread when workerState is
 * zero, then resets the idle countdown. The worker loops poll that queue: payload items go through
 * ByteCodec.process, and listener items are encoded and moved onto pendingQueue. flushPending and
 * flushDeferred later drain pendingQueue on the caller's thread and hand each result to its
 * listener. When the countdown runs out, or an exception ends the loop, the worker sets
 * workerState to zero and notifies lock, which wakes awaitIdle so it can clear both queues.
 */
package unnamed;

public class ByteWorker implements Runnable {

    /**
     * Monitor for workerState and for starting and stopping the worker; awaitIdle waits on it and
     * every worker exit path calls notifyAll on it.
     */
    static final Object lock;
    static final int timeoutMs = 600;
    /**
     * Items not yet taken by the worker; its monitor also guards pendingQueue and every
     * item.unlink call, so the queues share one lock.
     */
    static final Node requestQueue;
    /**
     * Sleep after each empty poll; with the idle countdown it sets how long a worker with nothing
     * to do stays alive before exiting.
     */
    static final int pollIntervalMs = 100;
    /**
     * Items the worker has encoded and that wait for flushPending or flushDeferred to hand them to
     * their listeners.
     */
    static Node pendingQueue;
    // Countdown of idle polls before the worker thread exits; stored in encoded form.
    static int workerState;
    public static final int bufferSize = 32768;

    /**
     * The item is queued before the state check, so a worker that polls afterwards, or a new one
     * started below, is sure to see it.
     */
    static void enqueueBytes(int i, byte[] data, ByteCodec codec) {
        QueueItem item = new QueueItem();
        item.kind = 0;
        item.id = i;
        item.data = data;
        item.codec = codec;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            // A zero state means no worker is running, because each exit path stores zero under
            // this same lock, so checking and starting inside the lock starts one thread per idle
            // period.
            if (0 == workerState * -159515822) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                // A daemon worker does not keep the JVM alive when only it remains.
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }
            // Writing a fresh countdown gives a running worker a full idle allowance again, so it
            // does not exit just after this item arrives.
            workerState = -2073389720;
        }
    }

    public static boolean isActive(TaskStatus status) {
        return status.workerState;
    }

    /**
     * A non-null worker delegates to its runLoop; a null one runs the same polling loop inline on
     * the caller's thread.
     */
    public static void runQueue(ByteWorker worker) {
        if (null != worker) {
            worker.runLoop();
            return;
        } else {
            QueueItem item;
            try {
                while (true) {
                    synchronized (requestQueue) {
                        item = (QueueItem) requestQueue.poll();
                    }

                    if (null != item) {
                        // The kind is compared only after multiplying it by a constant: a result
                        // of 0 means a payload item, processed in place over its whole data array.
                        if (item.kind * 1826884187 == 0) {
                            ByteCodec.process(item.codec, (int) item.id, item.data, item.data.length, 3552757);
                            synchronized (requestQueue) {
                                // Unlinking is done under the requestQueue monitor because items
                                // are nodes in linked lists that the other threads also change.
                                item.unlink();
                            }
                        } else if (item.kind * 1826884187 == 1) {
                            // A result of 1 means a listener item: the encoded bytes replace
                            // item.data, and the item moves to pendingQueue for delivery on
                            // another thread.
                            item.data = item.codec.encode((int) item.id, (byte) 36);
                            synchronized (requestQueue) {
                                pendingQueue.add(item);
                            }
                        }

                        synchronized (lock) {
                            // After each item the countdown is checked first; if it is spent the
                            // worker marks itself stopped and wakes awaitIdle waiters instead of
                            // looking at the queue again.
                            if (workerState * 1945171415 <= 1) {
                                workerState = 0;
                                lock.notifyAll();
                                return;
                            }

                            workerState = -1672853170;
                        }
                    } else {
                        // With nothing queued the thread sleeps, then steps the countdown, so a
                        // long run of empty polls ends the worker.
                        ThreadUtil.sleep(pollIntervalMs);
                        synchronized (lock) {
                            if (workerState * -1216636354 <= 1) {
                                workerState = 0;
                                lock.notifyAll();
                                return;
                            }

                            workerState -= -1180765532;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from process or encode ends the loop; the item that was taken is
                // not put back, and the state is zeroed so the next enqueue starts a new thread.
                ErrorLog.log(null, e, -451802942);
                synchronized (lock) {
                    workerState = 0;
                    lock.notifyAll();
                }
            }
        }
    }

    static void enqueueBytesAsync(int i, byte[] data, ByteCodec codec) {
        QueueItem item = new QueueItem();
        item.kind = 0;
        item.id = i;
        item.data = data;
        item.codec = codec;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            if (0 == workerState * 1945171415) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }

            workerState = -2073389720;
        }
    }

    /**
     * Blocks until a running worker exits, then empties both queues; if no worker is running it
     * clears them at once.
     */
    public static void awaitIdle() {
        synchronized (lock) {
            if (0 != workerState * -264216131) {
                // The countdown is overwritten before waiting; lock.wait releases the monitor, so
                // the worker can take it and reach its notifyAll.
                workerState = 139709927;

                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The wait was cut short: the interrupt is kept, and the queues stay with the
                    // worker that may still be running.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        // Clearing happens after the wait, so the worker is not still polling these queues while
        // they are emptied.
        synchronized (requestQueue) {
            requestQueue.clear();
            pendingQueue.clear();
        }
    }

    /**
     * Same loop as run, with its own trailing constants for process, encode and the error log.
     */
    public void runWorker() {
        QueueItem item;
        try {
            while (true) {
                synchronized (requestQueue) {
                    item = (QueueItem) requestQueue.poll();
                }

                if (null != item) {
                    if (item.kind * 1826884187 == 0) {
                        ByteCodec.process(item.codec, (int) item.id, item.data, item.data.length, 230740010);
                        synchronized (requestQueue) {
                            item.unlink();
                        }
                    } else if (item.kind * 1826884187 == 1) {
                        item.data = item.codec.encode((int) item.id, (byte) 31);
                        synchronized (requestQueue) {
                            pendingQueue.add(item);
                        }
                    }

                    synchronized (lock) {
                        if (workerState * 1503271053 <= 1) {
                            workerState = 0;
                            lock.notifyAll();
                            return;
                        }

                        workerState = -1169518393;
                    }
                } else {
                    ThreadUtil.sleep(pollIntervalMs);
                    synchronized (lock) {
                        if (workerState * -2013950844 <= 1) {
                            workerState = 0;
                            lock.notifyAll();
                            return;
                        }

                        workerState -= 139709927;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.log(null, e, -1209337999);
            // A failed item ends the loop as an idle exit does, so the next enqueue starts a worker.
            synchronized (lock) {
                workerState = 0;
                lock.notifyAll();
            }
            return;
        }

    }

    /**
     * Returns the header's size field multiplied by a fixed constant.
     */
    public static int getSize(Header header) {
        return header.size * -836671749;
    }

    /**
     * The loop that runQueue and runQueueChecked use when given a worker instance; it stores the
     * same countdown value the enqueue methods use.
     */
    public void runLoop() {
        QueueItem item;
        try {
            while (true) {
                synchronized (requestQueue) {
                    item = (QueueItem) requestQueue.poll();
                }

                if (null != item) {
                    if (item.kind * 1826884187 == 0) {
                        ByteCodec.process(item.codec, (int) item.id, item.data, item.data.length, 1532060070);
                        synchronized (requestQueue) {
                            item.unlink();
                        }
                    } else if (item.kind * 1826884187 == 1) {
                        item.data = item.codec.encode((int) item.id, (byte) 10);
                        synchronized (requestQueue) {
                            pendingQueue.add(item);
                        }
                    }

                    synchronized (lock) {
                        if (workerState * 1945171415 <= 1) {
                            workerState = 0;
                            lock.notifyAll();
                            return;
                        }

                        workerState = -2073389720;
                    }
                } else {
                    ThreadUtil.sleep(pollIntervalMs);
                    synchronized (lock) {
                        if (workerState * 1945171415 <= 1) {
                            workerState = 0;
                            lock.notifyAll();
                            return;
                        }

                        workerState -= 254186320;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.log(null, e, -1618559945);
            // A failed item ends the loop as an idle exit does, so the next enqueue starts a worker.
            synchronized (lock) {
                workerState = 0;
                lock.notifyAll();
            }
            return;
        }

    }

    /**
     * Same as runQueue: a given worker runs its runLoop, while null runs the loop inline on the
     * caller's thread.
     */
    public static void runQueueChecked(ByteWorker worker) {
        if (null != worker) {
            worker.runLoop();
            return;
        }

        QueueItem item;
        try {
            while (true) {
                synchronized (requestQueue) {
                    item = (QueueItem) requestQueue.poll();
                }

                if (null != item) {
                    if (item.kind * 1826884187 == 0) {
                        ByteCodec.process(item.codec, (int) item.id, item.data,
                                item.data.length, 1455215154);
                        synchronized (requestQueue) {
                            item.unlink();
                        }
                    } else if (item.kind * 1826884187 == 1) {
                        item.data = item.codec.encode((int) item.id, (byte) 36);
                        synchronized (requestQueue) {
                            pendingQueue.add(item);
                        }
                    }

                    synchronized (lock) {
                        if (workerState * 1945171415 <= 1) {
                            workerState = 0;
                            lock.notifyAll();
                            return;
                        }

                        workerState = -2073389720;
                    }
                } else {
                    ThreadUtil.sleep(pollIntervalMs);
                    synchronized (lock) {
                        // The idle check here multiplies workerState by a different constant from
                        // the item branch above, so the two exit tests are not read the same way.
                        if (workerState * -1374837823 <= 1) {
                            workerState = 0;
                            lock.notifyAll();
                            return;
                        }

                        workerState -= -310593006;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.log(null, e, -992098907);
            // A failed item ends the loop as an idle exit does, so the next enqueue starts a worker.
            synchronized (lock) {
                workerState = 0;
                lock.notifyAll();
            }
            return;
        }

    }

    /**
     * Package-private; instances only serve as the Runnable passed to new worker threads.
     */
    ByteWorker() {
    }

    /**
     * Drains pendingQueue on the caller's thread and returns as soon as a poll finds it empty, so
     * items encoded after that wait for the next call.
     */
    public static void flushPending() {
        while(true) {
            QueueItem item;
            synchronized(requestQueue) {
                // The poll takes the requestQueue monitor, the same one the worker holds when
                // adding to pendingQueue.
                item = (QueueItem) pendingQueue.poll();
            }

            if (item == null) {
                return;
            }

            // The listener runs outside any lock, so a slow listener holds up only this caller and
            // never the worker or the enqueue methods.
            item.listener.deliver(item.codec, (int) item.id, item.data, false, 1619409549);
        }
    }

    /**
     * Same as enqueueBytes except for the multiplier used in the zero-state check.
     */
    static void enqueueBytesSync(int i, byte[] data, ByteCodec codec) {
        QueueItem item = new QueueItem();
        item.kind = 0;
        item.id = i;
        item.data = data;
        item.codec = codec;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            if (0 == workerState * -424048085) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }
            workerState = -2073389720;
        }
    }

    /**
     * Same steps as enqueueBytes: queue a payload item, start a worker if none runs, reset the
     * countdown.
     */
    static void enqueueBytesDeferred(int i, byte[] data, ByteCodec codec) {
        QueueItem item = new QueueItem();
        item.kind = 0;
        item.id = i;
        item.data = data;
        item.codec = codec;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            if (0 == workerState * 1945171415) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }
            workerState = -2073389720;
        }
    }

    /**
     * Same steps as enqueueBytes, with the same check and countdown value.
     */
    static void enqueueBytesNow(int i, byte[] data, ByteCodec codec) {
        QueueItem item = new QueueItem();
        item.kind = 0;
        item.id = i;
        item.data = data;
        item.codec = codec;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            if (0 == workerState * 1945171415) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }
            workerState = -2073389720;
        }
    }

    /**
     * Queues an item with no payload; the worker fills item.data through codec.encode, and
     * flushPending delivers it to the listener.
     */
    static void enqueueCallback(int i, ByteCodec codec, Listener listener) {
        QueueItem item = new QueueItem();
        // The kind is stored as a scaled constant, and the worker dispatches on this value
        // multiplied by its own constant rather than on the raw field.
        item.kind = -734652973;
        item.id = i;
        item.codec = codec;
        item.listener = listener;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            if (0 == workerState * 1945171415) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }
            // The countdown stored here differs from the value the payload enqueue methods store.
            workerState = 1465289685;
        }
    }

    /**
     * Same as enqueueCallback, but with a different zero-state multiplier and a different
     * countdown value.
     */
    static void enqueueCallbackLater(int i, ByteCodec codec, Listener listener) {
        QueueItem item = new QueueItem();
        item.kind = -734652973;
        item.id = i;
        item.codec = codec;
        item.listener = listener;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            if (0 == workerState * 1007184240) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }
            workerState = 997103816;
        }
    }

    /**
     * Same draining as flushPending, differing only in the trailing constant passed to deliver.
     */
    public static void flushDeferred() {
        while(true) {
            QueueItem item;
            synchronized(requestQueue) {
                item = (QueueItem) pendingQueue.poll();
            }

            if (item == null) {
                return;
            }

            item.listener.deliver(item.codec, (int) item.id, item.data, false, -1476813257);
        }
    }

    /**
     * Same as enqueueBytes, with its own zero-state multiplier and countdown value.
     */
    static void enqueueBytesLater(int i, byte[] data, ByteCodec codec) {
        QueueItem item = new QueueItem();
        item.kind = 0;
        item.id = i;
        item.data = data;
        item.codec = codec;
        synchronized (requestQueue) {
            requestQueue.add(item);
        }
        synchronized (lock) {
            if (0 == workerState * 651842318) {
                WorkerHolder.thread = new Thread(new ByteWorker());
                WorkerHolder.thread.setDaemon(true);
                WorkerHolder.thread.start();
                WorkerHolder.thread.setPriority(Thread.NORM_PRIORITY);
            }
            workerState = -1493298512;
        }
    }

    /**
     * Entry point for the threads started by the enqueue methods; it runs the polling loop until
     * the countdown is spent or an item fails.
     */
    @Override
    public void run() {
        // The inner catch already handles every Exception from the loop, so this outer catch only
        // wraps a RuntimeException thrown while logging or exiting, labelled with this method.
        try {
            QueueItem item;
            try {
                while (true) {
                    synchronized(requestQueue) {
                        item = (QueueItem) requestQueue.poll();
                    }

                    if (null != item) {
                        if (item.kind * 1826884187 == 0) {
                            ByteCodec.process(item.codec, (int) item.id, item.data, item.data.length, 331319023);
                            synchronized(requestQueue) {
                                item.unlink();
                            }
                        } else if (item.kind * 1826884187 == 1) {
                            // Listener items are encoded with this method's own trailing byte
                            // before they move to pendingQueue.
                            item.data = item.codec.encode((int) item.id, (byte) 107);
                            synchronized(requestQueue) {
                                pendingQueue.add(item);
                            }
                        }

                        synchronized(lock) {
                            if (workerState * 1945171415 <= 1) {
                                workerState = 0;
                                lock.notifyAll();
                                return;
                            }

                            workerState = -2073389720;
                        }
                    } else {
                        ThreadUtil.sleep(pollIntervalMs);
                        synchronized(lock) {
                            if (workerState * 1945171415 <= 1) {
                                workerState = 0;
                                lock.notifyAll();
                                return;
                            }

                            // Each empty poll steps the countdown by a fixed amount; the check
                            // above decides when it counts as spent.
                            workerState -= 139709927;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLog.log(null, e, -792609796);
                // A failed item ends the loop as an idle exit does, so the next enqueue starts a worker.
                synchronized (lock) {
                    workerState = 0;
                    lock.notifyAll();
                }
                return;
            }
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e, "vb.run(" + ')');
        }
    }

    /**
     * Same wait-then-clear as awaitIdle, but using a different check multiplier and a different
     * stored value.
     */
    public static void awaitIdleAll() {
        synchronized (lock) {
            if (0 != workerState * -1988718460) {
                workerState = -505098938;

                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The wait was cut short: the interrupt is kept, and the queues stay with the
                    // worker that may still be running.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        synchronized (requestQueue) {
            requestQueue.clear();
            pendingQueue.clear();
        }
    }

    /**
     * Returns true only when code is 18, and false for any other code whatever extra is.
     */
    public static boolean validateCode(int code, int extra) {
        try {
            boolean valid;
            if (18 == code) {
                // With code 18, this one extra value throws IllegalStateException, which the catch
                // below wraps with the method label.
                if (extra == -1732186102) {
                    throw new IllegalStateException();
                }
                valid = true;
            } else {
                valid = false;
            }
            return valid;
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e, "vb.ao(" + ')');
        }
    }

    static {
        // Static setup: workerState starts at zero, so the first enqueue call finds no worker and
        // starts one.
        lock = new Object();
        requestQueue = new Node();
        pendingQueue = new Node();
        workerState = 0;
    }
}
