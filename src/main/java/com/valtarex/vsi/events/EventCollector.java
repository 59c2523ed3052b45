package com.valtarex.vsi.events;

/**
 * Collects events from endpoints.
 */
public abstract class EventCollector {
    /**
     * Subclasses keep all collection work in execute(); this base holds no state.
     */
    public EventCollector() {
    }

    /**
     * Each instance must have an execute method defined.  This method is called by the event worker thread.
     */
    public abstract void execute();

}
