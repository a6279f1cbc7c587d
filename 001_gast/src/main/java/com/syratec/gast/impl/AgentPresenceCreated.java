/*
 * Carries a newly added agent presence plus a source string, and hands itself to the created
 * overload of a visitor. Setters return the instance, so fields can be chained after the
 * no-argument constructor.
 */
package com.syratec.gast.impl;

import com.syratec.gast.AgentPresence;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentPresenceCreated extends AgentPresenceEvent<AgentPresenceCreated> {

    private AgentPresence presenceCreated = null;
    private String source = null;

    public AgentPresence getPresenceCreated() {
        return presenceCreated;
    }

    public AgentPresenceCreated setPresenceCreated(final AgentPresence presenceCreated) {
        this.presenceCreated = presenceCreated;
        return this;
    }

    public String getSource() {
        return source;
    }

    public AgentPresenceCreated setSource(final String source) {
        this.source = source;
        return this;
    }

    @Override
    public <T> T accept(AgentPresenceEventVisitor<T> visitor) throws Exception {
        // The static type of this selects visit(AgentPresenceCreated) at compile time, and any
        // exception the visitor throws propagates unchanged.
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // The superclass text leads, followed by a comma, only when it is non-null and non-empty;
        // otherwise the output begins at presenceCreated:.
        final String superString = super.toString();
        return (null != superString && !superString.isEmpty() ? superString + ", " : "")
                + "presenceCreated:" + (null == presenceCreated ? "null" : "{" + presenceCreated + "}")
                + ", source:" + (null == source ? "null" : "\"" + source + "\"");
    }
}
