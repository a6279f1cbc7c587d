/*
 * Receives presence events of any concrete kind through one generic callback.
 */
package com.syratec.gast.impl;

public interface AgentPresenceListener {
    <T extends AgentPresenceEvent<T>> void handle(AgentPresenceEvent<T> agentPresenceEvent);
}
