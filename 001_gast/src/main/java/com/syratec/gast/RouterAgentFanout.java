/*
 * Forwards each RouterAgentListener callback it receives to every registered listener, keyed by a
 * listener id. One lock guards registration and the no-onAvailable agent set. Each callback copies
 * the listeners under that lock, then dispatches to the copy without holding it. Dispatch calls
 * every listener even when some throw, then rethrows one of the captured failures.
 */
package com.syratec.gast;

import com.syratec.cc.acd.RouterAgentListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple fanout.
 */
public class RouterAgentFanout implements RouterAgentListener {
    /**
     * Guards listeners and agentsNoOnAvailable; it is never held while a listener runs.
     */
    private final Lock lock = new ReentrantLock();
    /** Listener ids unique. */
    private final Map<String,RouterAgentListener> listeners = new HashMap<String, RouterAgentListener>();
    /**
     * Agent ids flagged through setNoOnAvailable; a repeated add or remove leaves the set
     * unchanged.
     */
    private final Set<Long> agentsNoOnAvailable = new HashSet<Long>();

    private Collection<RouterAgentListener> getListeners_() {
        lock.lock();
        try {
            // Returning a copy lets addListener or delListener run during dispatch without
            // ConcurrentModificationException; the copy follows HashMap order, not registration
            // order.
            return new ArrayList<RouterAgentListener>(listeners.values());
        } finally {
            lock.unlock();
        }
    }


    private interface RunnableArg1<T> {
        void run(T arg);
    }
    /**
     * Each listener runs even after an earlier one throws. Only the first Error and the first
     * RuntimeException are kept, and the Error wins. If A throws IllegalStateException, B throws
     * AssertionError and C succeeds, C still runs, AssertionError is rethrown and the
     * IllegalStateException is dropped.
     */
    private <T> void runForEach_(Collection<T> objects, RunnableArg1<T> runnableArg1) {
        Error err = null;
        RuntimeException rte = null;
        for (T object : objects) {
            try {
                runnableArg1.run(object);
            } catch (Error e) {
                if (null == err) {
                    err = e;
                }
            } catch (RuntimeException r) {
                if (null == rte) {
                    rte = r;
                }
            }
        }
        if (null != err) {
            throw err;
        }
        if (null != rte) {
            throw rte;
        }
    }

    public void addListener(String listenerId, RouterAgentListener listener) {
        lock.lock();
        try {
            // Registering an existing id replaces its previous listener.
            listeners.put(listenerId, listener);
        } finally {
            lock.unlock();
        }
    }

    public void delListener(String listenerId) {
        lock.lock();
        try {
            listeners.remove(listenerId);
        } finally {
            lock.unlock();
        }
    }

    public void delListener(RouterAgentListener listener) {
        lock.lock();
        try {
            // containsValue uses equals, but the loop below compares by identity, removing every
            // id mapped to this exact instance.
            if (listeners.containsValue(listener)) {
                Iterator<Entry<String,RouterAgentListener>> iter = listeners.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, RouterAgentListener> entry = iter.next();
                    if (listener == entry.getValue()) {
                        iter.remove();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds the agent to or removes it from the no-onAvailable set.
     */
    public void setNoOnAvailable(long agentId, boolean noOnAvailable) {
        lock.lock();
        try {
            if (noOnAvailable) {
                agentsNoOnAvailable.add(agentId);
            } else {
                agentsNoOnAvailable.remove(agentId);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onAddAgent(final Long agentId, final String stationId, final String stationType) {
        // With no listeners this does nothing; the final parameters are captured by the anonymous
        // callback.
        runForEach_(getListeners_(), new RunnableArg1<RouterAgentListener>() {
            @Override
            public void run(RouterAgentListener listener) {
                listener.onAddAgent(agentId, stationId, stationType);
            }
        });
    }

    @Override
    public void onUpdateAgent(final Long agentId, final String stationId, final String stationType) {
        runForEach_(getListeners_(), new RunnableArg1<RouterAgentListener>() {
            @Override
            public void run(RouterAgentListener listener) {
                listener.onUpdateAgent(agentId, stationId, stationType);
            }
        });
    }

    @Override
    public void onRemoveAgent(final Long agentId) {
        runForEach_(getListeners_(), new RunnableArg1<RouterAgentListener>() {
            @Override
            public void run(RouterAgentListener listener) {
                listener.onRemoveAgent(agentId);
            }
        });
    }

    @Override
    public void onAvailable(final Long agentId) {
        // Same snapshot-and-dispatch pattern as the other callbacks.
        runForEach_(getListeners_(), new RunnableArg1<RouterAgentListener>() {
            @Override
            public void run(RouterAgentListener listener) {
                listener.onAvailable(agentId);
            }
        });
    }

    @Override
    public void onUnavailable(final Long agentId) {
        runForEach_(getListeners_(), new RunnableArg1<RouterAgentListener>() {
            @Override
            public void run(RouterAgentListener listener) {
                listener.onUnavailable(agentId);
            }
        });
    }

    @Override
    public void onTaskAccepted(final Long agentId, final Long campaignId, final TaskType type) {
        // campaignId and type pass through unchanged; the fanout does not look at event content.
        runForEach_(getListeners_(), new RunnableArg1<RouterAgentListener>() {
            @Override
            public void run(RouterAgentListener listener) {
                listener.onTaskAccepted(agentId, campaignId, type);
            }
        });
    }

    @Override
    public void onUpdateSkills(final Long agentId, final Set<Long> activeSkillIds) {
        runForEach_(getListeners_(), new RunnableArg1<RouterAgentListener>() {
            @Override
            public void run(RouterAgentListener listener) {
                // The same activeSkillIds set reaches every listener, so a listener that changes
                // it affects those called after it.
                listener.onUpdateSkills(agentId, activeSkillIds);
            }
        });
    }

}
