package com.syratec.gast;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public class GracefulModeManager {

  private final Lock lock = new ReentrantLock();

  private final Map<String, Set<String>> agentSkills = new HashMap<>();

  private final Map<String, Set<String>> campaignSkills = new HashMap<>();
  private final Map<String, Boolean> campaignRunning = new HashMap<>();
  private final Map<String, GracefulMode> cache = new HashMap<>();

  private GracefulModeListener listener = null;
  private boolean gracefulModeOn = false;

  /**
   * True when the two sets share at least one element, e.g. {a,b} and {b,c} give true; an empty
   * set on either side gives false. Neither argument is changed.
   */
  private <T> boolean anyMatch(Set<T> lhs, Set<T> rhs) {
    Set<T> common = new HashSet<>(lhs);
    common.retainAll(rhs);
    return !common.isEmpty();
  }

  /**
   * Are there any running campaigns that have skills in common with the provided set?
   */
  private boolean anyCampaignMatchesSkills(Set<String> skills) {
    for(val entry : campaignSkills.entrySet()) {
      val campaignId = entry.getKey();
      // A campaign absent from campaignRunning is treated as not running.
      if(campaignRunning.containsKey(campaignId) && campaignRunning.get(campaignId)) {
        if(anyMatch(entry.getValue(), skills)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Register a listener to receive graceful mode change notifications.
   *
   * @param listener not null
   */
  public void setListener(GracefulModeListener listener) {
    assert(null != listener);

    lock.lock();
    try {
      this.listener = listener;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Set global graceful
   *
   * @throws Exception may be anything depending on listener implementation
   */
  public void setGracefulModeOn(boolean gracefulModeOn) throws Exception {
    checkNotNull(listener);

    @Nullable GracefulModeListener notifier = null;
    Set<GracefulMode> updates = new HashSet<>();

    lock.lock();
    try {
      // Setting the same value again is a no-op and notifies nobody.
      if(this.gracefulModeOn != gracefulModeOn) {
        notifier = listener;

        if(gracefulModeOn) {
          // For each graceful mode, we need to make sure the skills of a campaign on auto-dialer are covered.
          for(val entry : cache.entrySet()) {
            val agentId = entry.getKey();
            val gm = entry.getValue();
            val skills = agentSkills.get(agentId);
            // Only agents whose skills meet a running campaign are switched on; agents with no
            // overlap stay off even though global mode is now on.
            if((gracefulModeOn != gm.isModeOn()) && (anyCampaignMatchesSkills(skills))) {
              gm.setModeOn(gracefulModeOn);
              updates.add(gm);
            }
          }
        } else {
          // Just set everything to disabled.
          for(val entry : cache.entrySet()) {
            val agentMode = entry.getValue();

            if (gracefulModeOn != agentMode.isModeOn()) {
              agentMode.setModeOn(gracefulModeOn);
              updates.add(agentMode);
            }
          }
        }

        this.gracefulModeOn = gracefulModeOn;
      }
    } finally {
        lock.unlock();
    }

    // Listeners are called only after the lock is released, so a listener that calls back into
    // this manager cannot deadlock or see a half-applied update; each mode in updates was already
    // changed under the lock.
    if((null != notifier)) {
      for(val m : updates) {
        notifier.onUpdated(m);
      }
    }
  }

  public boolean isGracefulModeOn(String agentId) {
    lock.lock();
    try {
      val gracefulMode = cache.get(agentId);
      return (null != gracefulMode) && gracefulMode.isModeOn();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Sets the skills associated with the campaign.
   *
   * @param campaignId the campaign
   * @param skills set of associated skills (can be empty)
   *
   * @throws Exception
   */
  public void setCampaignSkills(String campaignId, Set<String> skills) throws Exception {
    checkNotNull(campaignId);
    checkArgument(!campaignId.isEmpty());
    checkNotNull(skills);
    checkNotNull(listener);

    @Nullable GracefulModeListener notifier = null;
    Set<GracefulMode> updates = new HashSet<>();

    lock.lock();
    try {
      boolean running;
      // A campaign first seen through its skills starts as not running until setCampaignRunning is
      // called.
      if(!campaignRunning.containsKey(campaignId)) {
        running = false;
        campaignRunning.put(campaignId, running);
      } else {
        running = campaignRunning.get(campaignId);
      }

      // Skills should never ever be null.
      for(val s : skills) {
        checkNotNull(s);
      }

      // The caller's set is copied so later changes to it cannot alter campaign state behind the
      // lock.
      campaignSkills.put(campaignId, new HashSet<>(skills));

      // A campaign that is not running does not count in anyCampaignMatchesSkills, so changing its
      // skills cannot change any agent's mode and no listener is called.
      if(gracefulModeOn && running) {
        notifier = listener;
        for(val entry : cache.entrySet()) {
          val agentId = entry.getKey();
          val gm = entry.getValue();
          val agentSkillSet = agentSkills.get(agentId);
          boolean modeOn = anyCampaignMatchesSkills(agentSkillSet);

          if(modeOn != gm.isModeOn()) {
            gm.setModeOn(modeOn);
            updates.add(gm);
          }
        }
      }
    } finally {
      lock.unlock();
    }

    if((null != notifier)) {
      for(val m : updates) {
        notifier.onUpdated(m);
      }
    }
  }

  /**
   * A campaign was removed while we were up.
   *
   * @param campaignId
   *
   * @throws Exception
   */
  public void removeCampaign(String campaignId) throws Exception {
    checkNotNull(campaignId);
    checkArgument(!campaignId.isEmpty());
    checkNotNull(listener);

    lock.lock();
    try {
      // No agent modes are recomputed here, so agents that were on only because of this campaign
      // keep their mode until the next change to graceful mode, a campaign or their skills.
      campaignSkills.remove(campaignId);
      campaignRunning.remove(campaignId);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Set a campaign as running or not running.
   *
   * @param campaignId the campaign
   *
   * @throws Exception may be anything depending on listener implementation
   */
  public void setCampaignRunning(String campaignId, boolean running) throws Exception {
    checkNotNull(campaignId);
    checkArgument(!campaignId.isEmpty());
    checkNotNull(listener);

    @Nullable GracefulModeListener notifier = null;
    Set<GracefulMode> updates = new HashSet<>();

    lock.lock();
    try {
      // A campaign first seen through setCampaignRunning gets an empty skill set, so it matches no
      // agent until setCampaignSkills gives it skills.
      if(!campaignSkills.containsKey(campaignId)) {
        campaignSkills.put(campaignId, Collections.emptySet());
      }

      campaignRunning.put(campaignId, running);

      notifier = listener;
      for(val entry : cache.entrySet()) {
        val agentId = entry.getKey();
        val agentMode = entry.getValue();
        val skills = agentSkills.get(agentId);

        // Recomputed for every agent on any running change, so stopping a campaign turns off
        // agents whose only shared skills were with it, and starting one turns them on; with
        // global graceful mode off the result is always false.
        val newModeOn = gracefulModeOn && anyCampaignMatchesSkills(skills);

        if(agentMode.isModeOn() != newModeOn) {
          agentMode.setModeOn(newModeOn);
          updates.add(agentMode);
        }
      }
    } finally {
      lock.unlock();
    }

    if((null != notifier)) {
      for(val m : updates) {
        notifier.onUpdated(m);
      }
    }
  }

  /**
   * Create new agent with specified GAST capability.
   *
   * @param agentId not null
   * @param gastCapable
   *
   * @throws Exception may be anything depending on listener implementation
   */
  public void createAgent(String agentId, boolean gastCapable) throws Exception {
    checkNotNull(agentId);
    checkArgument(!agentId.isEmpty());
    checkNotNull(listener);

    @Nullable GracefulModeListener notifier = null;
    GracefulMode create = null;

    lock.lock();
    try {
      if(agentSkills.containsKey(agentId)) {
        throw new IllegalArgumentException("agent " + agentId + " already created");
      }

      // agentSkills and cache are kept with the same keys; either already holding the id rejects
      // the create.
      if(cache.containsKey(agentId)) {
        throw new IllegalArgumentException("agent " + agentId + " already created");
      }

      notifier = listener;
      // New agents start with no skills and mode off, so they match no campaign until
      // setAgentSkills is called.
      agentSkills.put(agentId, Collections.emptySet());
      GracefulMode gracefulMode = new GracefulMode(agentId, gastCapable, false);
      cache.put(agentId, gracefulMode);
      create = gracefulMode;
    } finally {
      lock.unlock();
    }

    if((null != notifier) && (null != create)) {
      // onCreated is delivered outside the lock, like the update notifications.
      notifier.onCreated(create);
    }
  }

  public void createAgent(String agentId) throws Exception {
    createAgent(agentId, true);
  }

  /**
   * Removes an agent.
   *
   * @param agentId not null
   *
   * @throws Exception may be anything depending on listener implementation
   */
  public void removeAgent(String agentId) throws Exception {
    log.debug("Remove agent {}", agentId);

    checkNotNull(agentId);
    checkArgument(!agentId.isEmpty());
    checkNotNull(listener);

    @Nullable GracefulModeListener notifier = null;
    GracefulMode remove = null;

    lock.lock();
    try {
      // Removing an unknown agent is allowed; the listener is told only if a mode was actually
      // cached.
      agentSkills.remove(agentId);

      val gm = cache.remove(agentId);
      if(null != gm) {
        notifier = listener;
        remove = gm;
      }
    } finally {
      lock.unlock();
    }

    if((null != notifier) && (null != remove)) {
      notifier.onRemoved(remove);
    }

    log.debug("Removed agent={}", agentId);
  }

  /**
   * Sets the skills for an agent.
   *
   * createAgent MUST have been called prior to setting skills
   *
   * @param agentId not null
   * @param skills can be empty
   *
   * @throws Exception may be anything depending on listener implementation
   */
  public void setAgentSkills(String agentId, Set<String> skills) throws Exception {
    checkNotNull(agentId);
    checkArgument(!agentId.isEmpty());
    checkNotNull(skills);
    checkArgument(!skills.contains(null));
    checkNotNull(listener);

    @Nullable GracefulModeListener notifier = null;
    GracefulMode update = null;

    lock.lock();
    try {
      // Agents must be created first, so cache holds a mode for every key checked here and gm is
      // not null.
      if(!agentSkills.containsKey(agentId)) {
        throw new IllegalArgumentException("agent " + agentId + " not found");
      }

      Set<String> oldSkills = agentSkills.get(agentId);
      GracefulMode gm = cache.get(agentId);

      // Setting an equal skill set is a no-op, so nothing is recomputed and no notification is
      // sent.
      if(!oldSkills.equals(skills)) {
        // Stored as a copy so the caller cannot change the agent's skills outside the lock.
        agentSkills.put(agentId, new HashSet<>(skills));

        val newModeOn = gracefulModeOn && anyCampaignMatchesSkills(skills);

        if (gm.isModeOn() != newModeOn) {
          notifier = listener;
          gm.setModeOn(newModeOn);
          update = gm;
        }
      }
    } finally {
      lock.unlock();
    }

    if((null != notifier) && (null != update)) {
      notifier.onUpdated(update);
    }
  }
}
