/*
 * Keeps agent skill sets, campaign skill sets and campaign running flags, and works out per agent
 * whether graceful mode is on. An agent is on only while the global switch is on and some running
 * campaign shares a skill with it. Each public mutator checks its input, then changes the maps and
 * the cached GracefulMode records under one lock and collects the changed records. It calls the
 * listener only after unlocking. setListener must come before any mutator, and createAgent before
 * setAgentSkills.
 */
package com.syratec.gast;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tells when and which agents should be switched to graceful mode state or
 * normal state. Connects agents to campaigns via skills.
 */
public class GracefulModeManager {
    /**
     * Guards every map and flag below; listener callbacks run only after it is released, so a
     * listener may call back into this manager.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Are any components of the sets matching?
     * @return True if any components matching between the two Sets.
     */
    private <T> boolean anyMatch_(Set<T> lhs, Set<T> rhs) {
        // Copies lhs so retainAll leaves the caller's set untouched; for example {a,b} against
        // {b,c} leaves {b}, so the result is true, while an empty side always gives false.
        Set<T> t = new HashSet<T>(lhs);
        t.retainAll(rhs);
        return !t.isEmpty();
    }

    /**
     * Must hold lock. Uses state in: campaignSkills, campaignRunning.
     * @return True if one of the running campaigns matches one of the passed
     *  skills.
     */
    private boolean anyCampaignMatchesSkills_(Set<String> skills) {
        for (Entry<String, Set<String>> entry : campaignSkills.entrySet()) {
            String campaignId = entry.getKey();
            // A campaign absent from campaignRunning, or mapped to false, is skipped; only running
            // campaigns can switch an agent on.
            if (campaignRunning.containsKey(campaignId)) {
                if (campaignRunning.get(campaignId)) {
                    if (anyMatch_(entry.getValue(), skills)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Listen here for events. Only one at a time. */
    private GracefulModeListener listener;
    /** Last state of what was set. */
    private boolean gracefulModeOn;
    /** Agent id to skill ids. */
    private final Map<String, Set<String>> agentSkills;
    /** Campaign skill sets. */
    private final Map<String, Set<String>> campaignSkills;
    /**
     * Campaign id to running flag; setCampaignSkills adds a new campaign here as not running.
     */
    private final Map<String, Boolean> campaignRunning;
    /** What agents already have and notify on removals and updates. */
    private final Map<String, GracefulMode> cache;


    public GracefulModeManager() {
        agentSkills = new HashMap<String, Set<String>>();
        campaignSkills = new HashMap<String, Set<String>>();
        campaignRunning = new HashMap<String, Boolean>();
        cache = new HashMap<String, GracefulMode>();
        listener = null;
        gracefulModeOn = false;
    }

    public void setListener(GracefulModeListener listener) {
        // Java asserts are checked only when assertions are enabled, so without them a null
        // listener can be stored and later mutators then fail their null check.
        assert null != listener;
        lock.lock();
        try {
            this.listener = listener;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tells switch of all graceful mode agents status.
     * @throws Exception From listener event dispatch.
     */
    public void setGracefulModeOn(boolean gracefulModeOn) throws Exception {
        // Guava checkNotNull throws NullPointerException if setListener was never called; this
        // read happens before the lock is taken.
        checkNotNull(this.listener);
        GracefulModeListener gml = null;
        Set<GracefulMode> updates = new HashSet<GracefulMode>();
        lock.lock();
        try {
            // Passing the current global value again changes nothing and sends no events.
            if (this.gracefulModeOn != gracefulModeOn) {
                gml = listener;
                if (gracefulModeOn) {
                    for (Entry<String, GracefulMode> entry : cache.entrySet()) {
                        String agentId = entry.getKey();
                        GracefulMode gm = entry.getValue();
                        // Every cached agent has an entry in agentSkills, since createAgent and
                        // removeAgent add to and remove from both maps together.
                        Set<String> skills = agentSkills.get(agentId);

                        // Ignore those that are already graceful mode or
                        // agent has no campaign that matches one of its skills.
                        if (gracefulModeOn != gm.isModeOn() &&
                            anyCampaignMatchesSkills_(skills)) {
                            gm.setModeOn(gracefulModeOn);
                            updates.add(gm);
                        }
                    }
                } else {
                    // Turning the switch off clears the mode on every agent without looking at
                    // campaigns.
                    for (Entry<String, GracefulMode> entry : cache.entrySet()) {
                        GracefulMode agm = entry.getValue();
                        if (gracefulModeOn != agm.isModeOn()) {
                            agm.setModeOn(gracefulModeOn);
                            updates.add(agm);
                        }
                    }
                }
                this.gracefulModeOn = gracefulModeOn;
            }
        } finally {
            lock.unlock();
        }
        // gml is set only when the switch flipped; events go out after unlocking, and each carries
        // the cached record itself, so its fields also show any later changes.
        if (null != gml) {
            for (GracefulMode update : updates) {
                gml.onUpdated(update);
            }
        }
    }

    public boolean isGracefulModeOn(String agentId) {
        lock.lock();
        try {
            GracefulMode gracefulMode = cache.get(agentId);
            // An unknown agent reports false instead of failing.
            return null != gracefulMode ? gracefulMode.isModeOn() : false;
        } finally {
            lock.unlock();
        }
    }

    public void setCampaignSkills(String campaignId, Set<String> skills) throws Exception {
        checkNotNull(campaignId);
        checkArgument(!campaignId.isEmpty());
        checkNotNull(skills);
        checkNotNull(listener);
        GracefulModeListener gml = null;
        Set<GracefulMode> updates = new HashSet<GracefulMode>();
        lock.lock();
        try {
            boolean running;
            // A campaign first seen here is recorded as not running, so its skills take effect
            // only after setCampaignRunning(campaignId, true).
            if (!campaignRunning.containsKey(campaignId)) {
                running = false;
                campaignRunning.put(campaignId, running);
            } else {
                running = campaignRunning.get(campaignId);
            }
            // A null skill is rejected with NullPointerException before the skill set is stored.
            for (String skill : skills) {
                checkNotNull(skill);
            }
            // A copy is stored, so later changes to the caller's set do not alter matching.
            campaignSkills.put(campaignId, new HashSet<String>(skills));
            // Only a running campaign under an active global switch can change any agent;
            // otherwise the new skills are only stored.
            if (gracefulModeOn && running) {
                gml = listener;
                // Recompute every agent against the running campaigns.
                for (Entry<String, GracefulMode> entry : cache.entrySet()) {
                    String agentId = entry.getKey();
                    GracefulMode gm = entry.getValue();
                    Set<String> askills = agentSkills.get(agentId);
                    // Each agent is recomputed against all running campaigns, so an agent matched
                    // only by this campaign's old skills can turn off here.
                    boolean modeOn = anyCampaignMatchesSkills_(askills);
                    if (modeOn != gm.isModeOn()) {
                        gm.setModeOn(modeOn);
                        updates.add(gm);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        if (null != gml) {
            for (GracefulMode update : updates) {
                gml.onUpdated(update);
            }
        }
    }

    /**
     * Remove campaign from processing.
     */
    public void removeCampaign(String campaignId) throws Exception {
        checkNotNull(campaignId);
        checkArgument(!campaignId.isEmpty());
        checkNotNull(listener);
        lock.lock();
        try {
            // Only the campaign maps change here; cached agent modes stay as they are until a
            // later call recomputes them.
            campaignSkills.remove(campaignId);
            campaignRunning.remove(campaignId);
        } finally {
            lock.unlock();
        }
    }

    public void setCampaignRunning(String campaignId, boolean running) throws Exception {
        checkNotNull(campaignId);
        checkArgument(!campaignId.isEmpty());
        checkNotNull(listener);
        GracefulModeListener gml = null;
        Set<GracefulMode> updates = new HashSet<GracefulMode>();
        lock.lock();
        try {
            // Running a campaign with no known skills registers it with an empty set, which
            // matches no agent until setCampaignSkills supplies skills.
            if (!campaignSkills.containsKey(campaignId)) {
                campaignSkills.put(campaignId, Collections.emptySet());
            }
            campaignRunning.put(campaignId, running);

            // Update the campaign on or off.
            gml = listener;
            for (Entry<String, GracefulMode> entry : cache.entrySet()) {
                String agentId = entry.getKey();
                GracefulMode agm = entry.getValue();
                Set<String> skills = agentSkills.get(agentId);
                // Every agent is recomputed even when the switch is off, which then forces each
                // mode to false. With the switch on, campaign c with skills {x} and agent a with
                // skills {x,y}: running c true gives true and one onUpdated for a. Setting it
                // false again gives false and another event if no other running campaign matches.
                boolean newModeOn = gracefulModeOn && anyCampaignMatchesSkills_(skills);
                if (agm.isModeOn() != newModeOn) {
                    agm.setModeOn(newModeOn);
                    updates.add(agm);
                }
            }
        } finally {
            lock.unlock();
        }
        if (null != gml) {
            for (GracefulMode update : updates) {
                gml.onUpdated(update);
            }
        }
    }

    /**
     * Agent will start out in off state.
     */
    public void createAgent(String agentId, boolean gastCapable) throws Exception {
        checkNotNull(agentId);
        checkArgument(!agentId.isEmpty());
        checkNotNull(listener);
        GracefulModeListener gml = null;
        GracefulMode create = null;

        lock.lock();
        try {
            // Creating an id twice throws IllegalArgumentException and leaves the existing record
            // untouched.
            if (agentSkills.containsKey(agentId)) {
                throw new IllegalArgumentException("agent " + agentId + " already created");
            }
            if (cache.containsKey(agentId)) {
                throw new IllegalArgumentException("agent " + agentId + " already created");
            }
            gml = listener;
            // Each agent starts with no skills and mode off, whatever the global switch. It can
            // only turn on through setAgentSkills or through a later campaign or switch change.
            agentSkills.put(agentId, Collections.<String>emptySet());
            GracefulMode gracefulMode = new GracefulMode(agentId, gastCapable, false);
            cache.put(agentId, gracefulMode);
            create = gracefulMode;
        } finally {
            lock.unlock();
        }
        if (null != gml && null != create) {
            gml.onCreated(create);
        }
    }

    public void createAgent(String agentId) throws Exception {
        createAgent(agentId, true);
    }

    public void removeAgent(String agentId) throws Exception {
        checkNotNull(agentId);
        checkArgument(!agentId.isEmpty());
        checkNotNull(listener);
        GracefulModeListener gml = null;
        GracefulMode remove = null;
        lock.lock();
        try {
            agentSkills.remove(agentId);
            // Removing an unknown agent does nothing and sends no event; onRemoved fires only when
            // a record existed.
            GracefulMode gm = cache.remove(agentId);
            if (null != gm) {
                gml = listener;
                remove = gm;
            }
        } finally {
            lock.unlock();
        }
        if (null != gml && null != remove) {
            gml.onRemoved(remove);
        }
    }

    /**
     * Update an existing agent's state.
     * @param skills Active skills.
     */
    public void setAgentSkills(String agentId, Set<String> skills) throws Exception {
        checkNotNull(agentId);
        checkArgument(!agentId.isEmpty());
        checkNotNull(skills);
        // Null elements are refused with IllegalArgumentException; Set.contains(null) may itself
        // throw NullPointerException for set types that disallow nulls.
        checkArgument(!skills.contains(null));
        checkNotNull(listener);
        GracefulModeListener gml = null;
        GracefulMode update = null;
        lock.lock();
        try {
            // setAgentSkills never creates an agent; createAgent must come first.
            if (!agentSkills.containsKey(agentId)) {
                throw new IllegalArgumentException("agent " + agentId + " not found");
            }
            Set<String> oldSkills = agentSkills.get(agentId);
            GracefulMode gm = cache.get(agentId);
            // Set equality compares contents, so passing the same skills again, including an empty
            // set for a fresh agent, sends no event.
            if (!oldSkills.equals(skills)) {
                agentSkills.put(agentId, new HashSet<String>(skills));
                // Recalc. campaign on or off.
                boolean newModeOn = gracefulModeOn && anyCampaignMatchesSkills_(skills);
                // The mode is recomputed only for this agent, and an event is sent only if the
                // result differs.
                if (gm.isModeOn() != newModeOn) {
                    gml = listener;
                    gm.setModeOn(newModeOn);
                    update = gm;
                }
            }
        } finally {
            lock.unlock();
        }
        if (null != gml && null != update) {
            gml.onUpdated(update);
        }
    }
}
