package com.syratec.gast;

/**
 * Listener interface to notify about graceful mode state transitions.
 */
public interface GracefulModeListener {
    /**
     * Called outside the manager's lock, so an implementation may call back into the manager
     * without deadlocking.
     */
    void onCreated(GracefulMode gracefulMode);
    void onUpdated(GracefulMode gracefulMode);

    /** When agent removed, not the campaign.  */
    void onRemoved(GracefulMode gracefulMode);

}
