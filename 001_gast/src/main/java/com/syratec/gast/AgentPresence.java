/*
 * Mutable record of an agent's current presence state and an optional future state, each with a
 * timestamp, a per-key presence map and a reason, plus a busyness set and a graceful-mode flag.
 * Setters return this so calls can be chained. Lombok generates equals and hashCode over every
 * field, so two instances are equal when all fields, including map and set contents, are equal.
 */
package com.syratec.gast;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@EqualsAndHashCode
public class AgentPresence {
    private long currentTs;
    private Map<String, Boolean> currentPresence;
    private String currentReason;
    /**
     * The default TreeSet keeps entries sorted, but setBusyness can replace it with any Set
     * implementation or null.
     */
    private Set<String> busyness = new TreeSet<>();
    private boolean gracefulModeOn;
    /**
     * Boxed so it can be null, unlike currentTs, which defaults to 0.
     */
    private Long futureTs;
    private Map<String, Boolean> futurePresence;
    private String futureReason;

    public AgentPresence(final AgentPresence that) {
        currentTs = that.currentTs;
        // Maps are copied so that changing entries on the copy leaves the source unchanged; null
        // stays null.
        currentPresence = null == that.currentPresence ? null : new HashMap<>(that.currentPresence);
        currentReason = that.currentReason;
        // The set is not copied: both objects hold the same instance, so changes through either
        // getBusyness() show in both.
        busyness = that.busyness;
        gracefulModeOn = that.gracefulModeOn;
        futureTs = that.futureTs;
        futurePresence = null == that.futurePresence ? null : new HashMap<>(that.futurePresence);
        futureReason = that.futureReason;
    }

    public long getCurrentTs() {
        return currentTs;
    }

    public AgentPresence setCurrentTs(final long currentTs) {
        this.currentTs = currentTs;
        return this;
    }

    public Map<String, Boolean> getCurrentPresence() {
        return currentPresence;
    }

    /**
     * Stores the caller's map itself, and the getter returns that same reference, so later changes
     * by the caller are visible here.
     */
    public AgentPresence setCurrentPresence(final Map<String, Boolean> currentPresence) {
        this.currentPresence = currentPresence;
        return this;
    }

    public String getCurrentReason() {
        return currentReason;
    }

    public AgentPresence setCurrentReason(final String currentReason) {
        this.currentReason = currentReason;
        return this;
    }

    public Set<String> getBusyness() {
        return busyness;
    }

    public AgentPresence setBusyness(final Set<String> busyness) {
        this.busyness = busyness;
        return this;
    }

    public AgentPresence setGracefulModeOn(final boolean gracefulModeOn) {
        this.gracefulModeOn = gracefulModeOn;
        return this;
    }

    public boolean isGracefulModeOn() {
        return gracefulModeOn;
    }

    public Long getFutureTs() {
        return futureTs;
    }

    public AgentPresence setFutureTs(final Long futureTs) {
        this.futureTs = futureTs;
        return this;
    }

    public Map<String, Boolean> getFuturePresence() {
        return futurePresence;
    }

    public AgentPresence setFuturePresence(final Map<String, Boolean> futurePresence) {
        this.futurePresence = futurePresence;
        return this;
    }

    public String getFutureReason() {
        return futureReason;
    }

    public AgentPresence setFutureReason(final String futureReason) {
        this.futureReason = futureReason;
        return this;
    }

    @Override
    public String toString() {
        // Maps and the set are copied into TreeMap or TreeSet so output is key-sorted regardless
        // of hash order, e.g. {b=true, a=false} prints as {a=false, b=true}. Reasons are wrapped
        // in double quotes, while a null reason prints as bare null.
        return
                "currentTs:" + currentTs + ", " +
                        "currentPresence:" + (null == currentPresence ? null : new TreeMap<>(currentPresence)) + ", " +
                        "currentReason:" + (null == currentReason ? "null" : "\"" + currentReason + "\"") + ", " +
                        "busyness:" + (null == busyness ? null : new TreeSet<>(busyness)) + ", " +
                        "gracefulModeOn:" + gracefulModeOn + ", " +
                        "futureTs:" + futureTs + ", " +
                        "futurePresence:" + (null == futurePresence ? null : new TreeMap<>(futurePresence)) + ", " +
                        "futureReason:" + (null == futureReason ? "null" : "\"" + futureReason + "\"");
    }
}
