package com.valtarex.vsi.events;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ServiceManager;
import com.valtarex.vsi.common.VsiException;

/**
 * Thread that waits for the service manager's event collector and then runs it.
 */
public class EventWorkerThread implements Runnable {
    /**
     * TRACE_CONTEXT.
     */
    private static final String TRACE_CONTEXT = "VSI-EventWorkerThread::";

    /**
     * Service manager object.
     */
    private ServiceManager sm = null;
    /**
     * time between attempts in seconds
     */
    private int latency = 0;

    /**
     * Local thread object.
     */
    private Thread m_localThread = null;
    /**
     * Thread name.
     */
    private String threadName = "";

    /**
     * Thread run flag.
     */
    private boolean m_bRunning = false;

    /**
     * Construct the thread
     *
     * @param sm service manager providing the event collector
     * @param name thread name
     * @param latency seconds to wait between attempts
     */
    public EventWorkerThread(ServiceManager sm, String name, int latency) {
        this.sm = sm;
        this.latency = latency;
        this.threadName = name;
    }

    /**
     * Starts up our worker thread.
     */
    public synchronized void start() {
        // Repeated calls do nothing once the thread exists. As a daemon, the thread does not keep
        // the JVM alive.
        if (m_localThread == null) {
            Trace.logInfo(TRACE_CONTEXT + "start", "Starting the Event Worker thread. Key=" + threadName);
            m_localThread =
                    new Thread(this, "EventWorkerThread:" + threadName);
            m_localThread.setPriority(Thread.MIN_PRIORITY);
            m_localThread.setDaemon(true);
            m_localThread.start();
        }
    }

    /**
     * Sets the run flag to false and interrupts this thread.
     */
    public void stopExecution() {
        m_bRunning = false;
        if (m_localThread != null) {
            Trace.logInfo(TRACE_CONTEXT + "stopExecution", "About to interrup Event Collector.");
            // An interrupt during the sleep in run() throws, which ends run() through its outer
            // catch.
            m_localThread.interrupt();
        } else {
            Trace.logInfo(TRACE_CONTEXT + "stopExecution", "Unable to stop Event Collector: m_localThread is not alive");
        }
    }

    /**
     * Waits until the service manager supplies an event collector, then runs it.
     */
    @Override
    public void run() {
        try {
            m_bRunning = true;
            EventCollector ec = null;
            while (m_bRunning) {
                // wait before asking for the event collector
                m_localThread.sleep(latency * 1000);
                try {
                    ec = sm.getEventCollector();
                    if (ec != null) {
                        Trace.logInfo(TRACE_CONTEXT + "run", "Event collector object initialized successfully, will start listening for events. ");
                        ec.execute();
                        // The loop ends after the first collector's execute() returns, so a
                        // collector is never run twice.
                        break;
                    }
                } catch (VsiException vsie) {
                    Trace.logInfo(TRACE_CONTEXT + "run", " While Execution failed to get Event collector object. " +
                            "Error: " + vsie.getMessage());
                }
            }
            // Still null here only when the run flag was cleared before a collector was obtained.
            if (ec == null) {
                Trace.logInfo(TRACE_CONTEXT + "run", "Unable to get Event Collector: " + threadName);
            }

            Trace.logInfo(TRACE_CONTEXT + "run", "Execution abort.  Exiting thread. Key: " + threadName);
        } catch (Exception e) {
            Trace.logInfo(TRACE_CONTEXT + "run", "Failed to launch VMware Event Collector. Key: " + threadName);
        }
    }

}
