/*
 * Runs keyed events on an executor while keeping events that share a key strictly one after
 * another. post either appends to that key's existing queue or, for the first event, registers an
 * empty queue and submits a task that calls dispatch. dispatch runs events in turn, draining the
 * queue until it is empty, then removes it. A static array of lock objects, picked by key hash,
 * guards this check-and-update in both post and dispatch.
 */
package event.bus;

import logging.LoggerProvider;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class AsyncEventBus<K>
{
    /**
     * Shift binds looser than subtraction, so this is 2 << (30 - leading zeros); with 8
     * processors, 28 leading zeros give 2 << 2 = 8.
     */
    private static final int lockMask = 2 << 30 - Integer.numberOfLeadingZeros(Runtime.getRuntime().availableProcessors());
    private static final Object[] locks = new Object [lockMask + 1];
    static
    {
        for(int i = 0; i < locks.length; ++i)
            locks[i] = new Object();
    }
    private final Map<K, Queue<KeyedEvent<K>>> queues = new ConcurrentHashMap<>();

    private LoggerProvider logger;
    private Executor executor;

    public AsyncEventBus(LoggerProvider logger, Executor executor)
    {
        this.logger = logger;
        this.executor = executor;
    }

    private static Object lockFor(Object key)
    {
        // The mask's sign bit is clear, so the index stays within 0..lockMask and fits the array
        // of lockMask + 1 locks.
        int index = key.hashCode() & lockMask; // positivised by lockMask
        return locks[index];
    }

    public void post(KeyedEvent<K> event)
    {
        K key = event.key();
        synchronized (lockFor(key))
        {
            Queue<KeyedEvent<K>> queue = queues.get(key);
            if(queue != null) // there is a runner already
            {
                queue.add(event);
                return; // some runner is already running
            }

            // The empty queue marks a runner as pending before the task is submitted, so posts
            // that arrive meanwhile queue behind this event.
            queues.put(key, new LinkedList<>());
        }

        final KeyedEvent<K> event1 = event;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                dispatch(event1);
            }
        };

        executor.execute(task);
    }

    public void dispatch(KeyedEvent<K> event)
    {
        while(true)
        {
            try
            {
                event.run();
            } catch(Throwable throwable)
            {
                // Catching every Throwable keeps the loop alive, so one failing event does not
                // strand the events queued behind it.
                logger.getLogger().error("Async event exception", throwable);
            }

            K key = event.key();
            synchronized (lockFor(key))
            {
                Queue<KeyedEvent<K>> queue = queues.get(key);
                if(queue.isEmpty())
                {
                    // Removing under the same lock that post checks means a later post sees no
                    // queue and starts a fresh runner.
                    queues.remove(key);
                    return;
                }

                event = queue.remove();
            }
        }
    }
}
