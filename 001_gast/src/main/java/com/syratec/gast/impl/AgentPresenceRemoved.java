/*
 * Carries an agent presence that was taken away plus a source string, and dispatches to the
 * removed overload of a visitor.
 */
package com.syratec.gast.impl;

import com.syratec.gast.AgentPresence;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentPresenceRemoved extends AgentPresenceEvent<AgentPresenceRemoved> {

    private AgentPresence presenceRemoved = null;
    private String source = null;

    public AgentPresence getPresenceRemoved() {
        return presenceRemoved;
    }

    public AgentPresenceRemoved setPresenceRemoved(final AgentPresence presenceRemoved) {
        this.presenceRemoved = presenceRemoved;
        return this;
    }

    public String getSource() {
        return source;
    }

    public AgentPresenceRemoved setSource(final String source) {
        this.source = source;
        return this;
    }

    @Override
    public <T> T accept(AgentPresenceEventVisitor<T> visitor) throws Exception {
        // The static type of this selects visit(AgentPresenceRemoved) at compile time.
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        final String superString = super.toString();
        // Unlike in the other events, presenceRemoved is concatenated directly, so it appears
        // without braces and a null shows as null; source is quoted unless it is null.
        return (null != superString && !superString.isEmpty() ? superString + ", " : "") + "presenceRemoved:" + presenceRemoved
            + ", source:" + (null == source ? "null" : "\"" + source + "\"");
    }
}
