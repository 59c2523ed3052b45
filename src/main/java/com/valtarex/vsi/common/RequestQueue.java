/*
 * Unbounded FIFO queue between threads. addRequest appends an item and wakes one waiting thread,
 * and getRequest blocks until an item exists, rechecking the queue after each wakeup.
 */
package com.valtarex.vsi.common;

import java.util.LinkedList;

public class RequestQueue
{

    LinkedList queue = null;

    public void clean()
    {
        queue.clear();
    }

    public RequestQueue()
    {
        queue = new LinkedList();
    }

    public synchronized void addRequest(Object o)
    {
        queue.addLast(o);
        notify();
    }

    public synchronized Object getRequest() throws InterruptedException
    {
        while (queue.isEmpty())
        {
            wait();
        }
        return queue.removeFirst();
    }

}
