/*
 * Process-wide publisher that forwards each VsiEvent to every observer registered through
 * java.util.Observable.
 */
package com.valtarex.vsi.events;

import com.valtarex.lib.debug.Trace;

import java.util.Observable;

public class XenEventObservable extends Observable {
	private static final String TRACE_CONTEXT = "XenEventObservable::";

    private static XenEventObservable observable = null;

    private XenEventObservable() {
    	// Exists only to defeat instantiation.
    }

    /**
     * setChanged must come first, because notifyObservers does nothing unless the changed flag is
     * set, and it clears that flag afterwards.
     */
    public synchronized void setEvent(VsiEvent vsiEvent) {
    	Trace.logInfo(TRACE_CONTEXT + "setEvent", "VsiEvent: " + vsiEvent);
        setChanged();
        notifyObservers(vsiEvent);
    }

    /**
     * Creates the single instance on the first call; it is synchronized so that two first callers
     * cannot each create one.
     */
    public static synchronized XenEventObservable getInstance(){
        if(observable == null){
            observable = new XenEventObservable();
            Trace.logInfo("XenEventObservable:getInstance()",
                    "Initializing the Xen Event Observable");
        }
        return observable;
    }
}
