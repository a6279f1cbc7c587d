/*
 * Declares one visit overload per presence event kind, each returning T and free to throw.
 */
package com.syratec.gast.impl;

public interface AgentPresenceEventVisitor<T> {
    T visit(AgentPresenceCreated created) throws Exception;

    T visit(AgentPresenceUpdated updated) throws Exception;

    T visit(AgentPresenceRemoved removed) throws Exception;
}
