/*
 * Runs one background writer thread that hands queued messages to their send callbacks.
 * enqueueSend puts the callback and the Message into a pooled holder and adds it to
 * _outThreadQueue. The writer wakes every 5 ms, drains the whole queue and runs each callback in
 * order. start must be called before anything is sent; stop ends the loop from a helper thread.
 */
package com.zenmedex.taurus.client;

import com.taurus.core.util.ICallback;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * 线程管理
 */
public class ThreadManager {

    class MessageThread {

        public ICallback<Message> _dataDelegate;
        public Message _message;
    }
    private boolean _running = false;
    private Thread _outThread;
    /**
     * Lets the writer skip the lock on idle wakeups; it is set and cleared only while
     * _outQueueLocker is held.
     */
    private boolean _outHasQueuedItems = false;
    private Queue<MessageThread> _outThreadQueue = new LinkedList<>();
    private Object _outQueueLocker = new Object();
    /**
     * Returned holders are reused so that each send does not allocate a new one. Senders and the
     * writer thread take and return them under this object's lock.
     */
    private Stack<MessageThread> pool = new Stack<>();

    private synchronized MessageThread MessageThreadGet() {
        if (pool.size() > 0) {
            return pool.pop();
        } else {
            return new MessageThread();
        }
    }

    private synchronized void MessageThreadReturn(MessageThread value) {
        value._dataDelegate = null;
        value._message = null;
        pool.push(value);
    }

    /**
     * An interrupt from stopThread only cuts the sleep short; the loop then sees _running false
     * and exits.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private void outThread() {
        while (_running) {
            sleep(5);
            if (_outHasQueuedItems) {
                MessageThread item;
                // Callbacks run while this lock is held, so an enqueueSend from another thread
                // waits until the current batch has been handed off.
                synchronized (_outQueueLocker) {
                    while (_outThreadQueue.size() > 0) {
                        item = _outThreadQueue.poll();
                        processOutItem(item);
                    }
                    _outHasQueuedItems = false;
                }
            }
        }
    }

    private void processOutItem(MessageThread item) {
        final ICallback<Message> _dataDelegate = item._dataDelegate;
        final Message message = item._message;
        // The holder goes back to the pool before the callback runs, which is why its fields are
        // copied to locals first.
        MessageThreadReturn(item);
        if (_dataDelegate != null) {
            _dataDelegate.action(message);
        }
    }

    public void start() {
        if (_running) {
            return;
        }
        _running = true;

        if (_outThread == null) {
            _outThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    outThread();
                }
            });
            _outThread.start();
            _outThread.setName("WriteMessage");
        }
    }

    /**
     * Returns at once; the flag is cleared and the writer is interrupted on a separate thread.
     */
    public void stop() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                stopThread();
            }
        });
        thread.start();
    }

    private void stopThread() {
        _running = false;
        if (_outThread != null) {
            _outThread.interrupt();
        }
        _outThread = null;
    }

    public void enqueueSend(final ICallback<Message> callback, final Message message) {

        MessageThread item = MessageThreadGet();
        item._dataDelegate = callback;
        item._message = message;
        synchronized (_outQueueLocker) {
            _outThreadQueue.offer(item);
            _outHasQueuedItems = true;
        }
    }
}
