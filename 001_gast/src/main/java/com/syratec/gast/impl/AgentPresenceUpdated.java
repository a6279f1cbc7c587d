/*
 * Carries an update to an agent presence as two presences, the expired one and the updated one,
 * plus a source string. It dispatches to the updated overload of a visitor and renders both
 * presences in toString.
 */
package com.syratec.gast.impl;

import com.syratec.gast.AgentPresence;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentPresenceUpdated extends AgentPresenceEvent<AgentPresenceUpdated> {

    /**
     * Both presence fields start null and are set independently, so either may be absent when a
     * visitor reads the event.
     */
    private AgentPresence presenceExpired = null;
    private AgentPresence presenceUpdated = null;
    private String source = null;

    public AgentPresence getPresenceExpired() {
        return presenceExpired;
    }

    public AgentPresenceUpdated setPresenceExpired(final AgentPresence presenceExpired) {
        this.presenceExpired = presenceExpired;
        return this;
    }

    public AgentPresence getPresenceUpdated() {
        return presenceUpdated;
    }

    /**
     * Fluent setters return this, so the expired and updated presences can be set in one chained
     * expression.
     */
    public AgentPresenceUpdated setPresenceUpdated(final AgentPresence presenceUpdated) {
        this.presenceUpdated = presenceUpdated;
        return this;
    }

    public String getSource() {
        return source;
    }

    public AgentPresenceUpdated setSource(final String source) {
        this.source = source;
        return this;
    }

    @Override
    public <T> T accept(AgentPresenceEventVisitor<T> visitor) throws Exception {
        // Dispatches to visit(AgentPresenceUpdated) because this is statically typed as this
        // subclass.
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        final String superString = super.toString();
        // Each non-null presence is wrapped in braces; with an empty or null superclass string,
        // the text begins at presenceExpired:.
        return (null != superString && !superString.isEmpty() ? superString + ", " : "")
                + "presenceExpired:" + (null == presenceExpired ? "null" : "{" + presenceExpired + "}")
                + ", presenceUpdated:" + (null == presenceUpdated ? "null" : "{" + presenceUpdated + "}")
                + ", source:" + (null == source ? "null" : "\"" + source + "\"");
    }
}
