package com.valtarex.vsi.events;

import com.valtarex.lib.debug.Trace;

import java.util.Observable;

/**
 * HyperVEventObservable is a singleton Observable class. All HyperV VM event collectors use this to send their
 * Event to all registered observers.
 */
public class HyperVEventObservable extends Observable {
    /**
     * The context name to be displayed in the debug trace
     */
    private static final String TRACE_CONTEXT = "HyperVEventObservable::";
    
    /**
     * Created lazily by getInstance. Both paths are synchronized on the class, so every HyperV
     * collector shares this one instance.
     */
    private static HyperVEventObservable observable = null;

    /**
     * Constructs the HyperVEventObservable object. Private, to ensure singleton pattern.
     */
    private HyperVEventObservable() {
        // this is a singleton object.
    }

    /**
     * Sets the event in the event observable. Notifies the observer that it has changed.
     * 
     * @param vsiEvent 
     *            Vsi Event returned by plug-in to Result Observable object.
     */
    public synchronized void setEvent(VsiEvent vsiEvent) {
        Trace.logInfo(TRACE_CONTEXT, "setEvent() VsiEvent: " + vsiEvent);
        // setChanged must come first, because notifyObservers does nothing unless the object is
        // marked changed. Observers run on the caller's thread while this lock is held.
        setChanged();
        notifyObservers(vsiEvent);

    }

    /**
     * A mechanism by which to control how many instances exist of a particular class. This method
     * will return the singular instance of the HyperVEventObservable class.
     * 
     * @return HyperVEventObservable object
     */
    public static synchronized HyperVEventObservable getInstance() {
        if (observable == null) {
            observable = new HyperVEventObservable();
            Trace.logInfo(TRACE_CONTEXT, "getInstance() Initializing the VMWare Event Observable");
        }
        return observable;
    }
}
