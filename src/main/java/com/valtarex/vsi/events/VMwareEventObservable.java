package com.valtarex.vsi.events;

import com.valtarex.lib.debug.Trace;

import java.util.Observable;

/**
 * VMwareEventObservable is a singleton Observable class. All VMware event collectors use this to send their
 * Event to all registered observers.
 */
public class VMwareEventObservable extends Observable {
    /**
     * The context name to be displayed in the debug trace
     */
    private static final String TRACE_CONTEXT = "VMwareEventObservable::";
    
    /**
     * Created lazily by getInstance. Access is synchronized on the class, so every VMware
     * collector shares this one instance.
     */
    private static VMwareEventObservable observable = null;

    /**
     * Constructs the VMwareEventObservable object. Private, to ensure singleton pattern.
     */
    private VMwareEventObservable() {
        // this is a singleton object.
    }

    /**
     * Sets the event in the event observable. Notifies the observer that it has changed.
     * 
     * @param vsiEvent
     *            Vsi Event returned by plug-in to Result Observable object.
     */
    public synchronized void setEvent(VsiEvent vsiEvent) {
        Trace.logInfo(TRACE_CONTEXT+"setEvent", "VsiEvent: " + vsiEvent);
        // setChanged must come first, because notifyObservers does nothing unless the object is
        // marked changed. Observers run on the caller's thread while this lock is held.
        setChanged();
        notifyObservers(vsiEvent);
    }

    /**
     * A mechanism by which to control how many instances exist of a particular class. This method
     * will return the singular instance of the VMwareEventObservable class.
     * 
     * @return VMwareEventObservable object
     */
    public static synchronized VMwareEventObservable getInstance() {
        if (observable == null) {
            observable = new VMwareEventObservable();
            Trace.logInfo("VMwareEventObservable:getInstance()", "Initializing the VMWare Event Observable");
        }
        return observable;
    }
}
