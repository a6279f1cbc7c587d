package com.syratec.gast.impl;

import lombok.EqualsAndHashCode;

/**
 * Base of the agent presence events. T is the event's own class, so that setAgentId can be
 * chained with the event's own setters.
 */
@EqualsAndHashCode
public abstract class AgentPresenceEvent<T extends AgentPresenceEvent<T>> {

    private String agentId = null;

    public String getAgentId() {
        return agentId;
    }

    /**
     * The cast is unchecked; it holds only while every subclass passes its own class as T.
     */
    @SuppressWarnings("unchecked")
    public T setAgentId(final String agentId) {
        this.agentId = agentId;
        return (T) this;
    }

    public abstract <R> R accept(AgentPresenceEventVisitor<R> visitor) throws Exception;

    @Override
    public String toString() {
        // Quoting the id lets a null id and the string "null" print differently.
        return "agentId:" + (null == agentId ? "null" : "\"" + agentId + "\"");
    }
}
