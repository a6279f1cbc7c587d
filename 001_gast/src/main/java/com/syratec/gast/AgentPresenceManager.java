package com.syratec.gast;

import com.syratec.cc.acd.AcdTaskType;
import com.syratec.gast.impl.AgentPresenceCreated;
import com.syratec.gast.impl.AgentPresenceListener;
import com.syratec.gast.impl.AgentPresenceRemoved;
import com.syratec.gast.impl.AgentPresenceUpdated;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AgentPresenceManager
{
    private final static String CALL_TYPE = AcdTaskType.CALL.toString();
    private final static String PREVIEW_TYPE = AcdTaskType.PREVIEW.toString();
    private final static String REASON_ID_TASK_COMPLETION = "-7";

    //
    // N.B. This lock protects the agent state of this manager
    //

    private final Lock lock = new ReentrantLock();
    private final Map<String, Set<String>> agentsBusyness = new HashMap<>();
    private final Map<String, Boolean> agentsModeOn = new HashMap<>();
    private final Map<String, AgentPresence> presences = new HashMap<>();
    private final TreeMap<Long, Set<String>> schedule = new TreeMap<>();

    private static boolean isDelayed(AgentPresence ap)
    {
        return null != ap.getFuturePresence() && null == ap.getFutureTs();
    }

    private <T> T getOrDefault(T lhs, T rhs)
    {
        return null != lhs ? lhs : rhs;
    }

    private <K, V> boolean containsKey(Map<K, V> map, K key)
    {
        return (null != map && null != key) ? map.containsKey(key) : false;
    }

    private boolean getAgentModeOn_(@NonNull String agentId)
    {
        Preconditions.checkArgument(!agentId.isEmpty());

        return agentsModeOn.containsKey(agentId) && agentsModeOn.get(agentId);
    }

    private void updatePresences_(long now)
    {
        for (final Iterator<Map.Entry<Long, Set<String>>> it = schedule.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<Long, Set<String>> entry = it.next();
            final long currentTs = entry.getKey();
    
            if (now < currentTs) {
                break;
            }
            it.remove();
            for (final String agentId : entry.getValue()) {
                final AgentPresence presenceExpired = presences.get(agentId);
                final AgentPresence presenceUpdated = new AgentPresence(presenceExpired);
                if (null != presenceUpdated.getFuturePresence() &&
                    null != presenceUpdated.getFutureTs() &&
                    currentTs >= presenceUpdated.getFutureTs())
                {
                    presenceUpdated.setFutureTs(null);
                    presenceUpdated.setCurrentPresence(presenceUpdated.getFuturePresence());
                    presenceUpdated.setFuturePresence(null);
                    presenceUpdated.setCurrentReason(presenceUpdated.getFutureReason());
                    presenceUpdated.setFutureReason(null);
                    if (!presenceUpdated.equals(presenceExpired)) {
                        presenceUpdated.setCurrentTs(currentTs);
                        Set<String> busyness = agentsBusyness.get(agentId);
                        if (null == busyness) {
                            busyness = new HashSet<>();
                        }
                        presenceUpdated.setBusyness(new HashSet<>(busyness));
                        presences.put(agentId, presenceUpdated);
                        listener.handle(
                            new AgentPresenceUpdated()
                                .setAgentId(agentId)
                                .setPresenceExpired(presenceExpired)
                                .setPresenceUpdated(presenceUpdated));
                    }
                }
            }
        }   
    }

    private boolean arePresencesEqual_(Map<String, Boolean> lhs, Map<String, Boolean> rhs)
    {
        HashSet<String> keys = new HashSet<>();
        keys.addAll(lhs.keySet());
        keys.addAll(rhs.keySet());
        for (String key : keys) {
            boolean lhsPresence = lhs.containsKey(key) && lhs.get(key);
            boolean rhsPresence = rhs.containsKey(key) && rhs.get(key);
            if (lhsPresence != rhsPresence) {
                return false;
            }
        }
        return true;
    }

    public AgentPresenceManager(@NonNull ScheduledExecutorService scheduler)
    {
        this.runnable = () -> {
            lock.lock();
            try {
                updatePresences_(timeSource.currentTimeMillis());
            }
            finally {
                lock.unlock();
            }
        };
        this.scheduler = scheduler;
        this.listener = null;
        this.timeSource = new TimeSourceSystem();
        this.gracefulDelayMs = 0;
    }

    public void setListener(@NonNull AgentPresenceListener listener)
    {
        lock.lock();
        try {
            this.listener = listener;
        }
        finally {
            lock.unlock();
        }
    }

    public void setTimeSource(@NonNull TimeSource timeSource)
    {
        lock.lock();
        try {
            this.timeSource = timeSource;
        }
        finally {
            lock.unlock();
        }
    }

    public void setGracefulDelayMs(long gracefulDelayMs)
    {
        lock.lock();
        try {
            this.gracefulDelayMs = gracefulDelayMs;
        }
        finally {
            lock.unlock();
        }
    }

    public void createAgent(@NonNull String agentId, String source)
    {
        Preconditions.checkArgument(!agentId.isEmpty());
        Preconditions.checkNotNull(listener);

        final AgentPresenceListener apl;
        final AgentPresence presenceCreated;
        lock.lock();
        try {
            if (agentsModeOn.containsKey(agentId)) {
                throw new IllegalArgumentException(String.format("agent %s already exists", agentId));
            }
            apl = listener;
            agentsModeOn.put(agentId, false);
            presenceCreated = new AgentPresence()
                .setCurrentTs(timeSource.currentTimeMillis())
                .setCurrentPresence(new HashMap<>())
                .setGracefulModeOn(getAgentModeOn_(agentId))
                ;
            presences.put(agentId, presenceCreated);
        }
        finally {
            lock.unlock();
        }
        if (null != apl && null != presenceCreated) {
            apl.handle(
                new AgentPresenceCreated()
                    .setAgentId(agentId)
                    .setPresenceCreated(presenceCreated)
                    .setSource(source));
        }
    }

    public void createAgent(@NonNull String agentId)
    {
        createAgent(agentId, null);
    }

    public void removeAgent(@NonNull String agentId, String source)
    {
        Preconditions.checkArgument(!agentId.isEmpty());
        Preconditions.checkNotNull(listener);

        final AgentPresenceListener apl;
        final AgentPresence presenceRemoved;
        lock.lock();
        try {
            agentsBusyness.remove(agentId);
            if (!agentsModeOn.containsKey(agentId)) {
                throw new IllegalArgumentException(String.format("agent %s not found", agentId));
            }
            apl = listener;
            presenceRemoved = presences.remove(agentId);
            agentsModeOn.remove(agentId);
            schedule.values().forEach(agentIds -> agentIds.remove(agentId));
        }
        finally {
            lock.unlock();
        }
        if (null != apl && null != presenceRemoved) {
            apl.handle(
                new AgentPresenceRemoved()
                    .setAgentId(agentId)
                    .setPresenceRemoved(presenceRemoved)
                    .setSource(source));
        }
    }

    public void removeAgent(@NonNull String agentId)
    {
        removeAgent(agentId, null);
    }

    public void setAgentBysnes(@NonNull String agentId, @NonNull String name, boolean value, String source)
    {
        Preconditions.checkArgument(!agentId.isEmpty());
        Preconditions.checkArgument(!name.isEmpty());

        AgentPresence presenceExpected; // always should be equal to presenceExisted
        AgentPresence presenceExisted;
        AgentPresence presenceUpdated;
        final AgentPresenceListener apl;
        presenceExpected = null;
        presenceExisted = null;
        presenceUpdated = null;
        lock.lock();
        try {
            Set<String> busynessValueOld = agentsBusyness.get(agentId);
            if (null == busynessValueOld) {
                busynessValueOld = new HashSet<>();
            }
            final Set<String> busynessValueNew = new HashSet<>(busynessValueOld);
            if (value) {
                busynessValueNew.add(name);
            } else {
                busynessValueNew.remove(name);
            }
            if (!busynessValueNew.isEmpty()) {
                agentsBusyness.put(agentId, busynessValueNew);
            } else {
                agentsBusyness.remove(agentId);
            }
            if (presences.containsKey(agentId)) {
                presenceExisted = presences.get(agentId);
            }
            if (null == presenceExisted) {
                throw new IllegalArgumentException(String.format("agent %s doesn't exist", agentId));
            }
            final long now = timeSource.currentTimeMillis();
            if (busynessValueNew.isEmpty() &&
                null != presenceExisted.getFuturePresence() &&
                null == presenceExisted.getFutureTs() &&
                isDelayed(presenceExisted))
            {
                presenceUpdated = 
                    new AgentPresence(presenceExisted)
                        .setCurrentPresence(presenceExisted.getFuturePresence())
                        .setCurrentReason(presenceExisted.getFutureReason())
                        .setCurrentTs(now)
                        .setBusyness(new HashSet<>(busynessValueNew))
                        .setFuturePresence(null)
                        .setFutureReason(null)
                        .setFutureTs(null);
                assert(!isDelayed(presenceUpdated));
                presences.put(agentId, presenceUpdated);
            }
            else if (agentsModeOn.containsKey(agentId) && agentsModeOn.get(agentId)) {
                if (CALL_TYPE.equals(name) && value && null != presenceExisted.getFuturePresence() && null != presenceExisted.getFutureTs()) {
                    presenceUpdated =
                        new AgentPresence(presenceExisted)
                            .setCurrentTs(now)
                            .setCurrentReason("0")
                            .setFutureTs(null)
                            .setBusyness(new HashSet<>(busynessValueNew))
                            .setGracefulModeOn(true);
                    assert(isDelayed(presenceUpdated));
                    presences.put(agentId, presenceUpdated);
                }
                else if (!busynessValueNew.equals(busynessValueOld)) {
                    presenceUpdated =
                        new AgentPresence(presenceExisted)
                            .setBusyness(new HashSet<>(busynessValueNew));
                    presences.put(agentId, presenceUpdated);
                }
            }
            else if (!busynessValueNew.equals(busynessValueOld)) {
                presenceUpdated =
                    new AgentPresence(presenceExisted)
                        .setBusyness(new HashSet<>(busynessValueNew));
                presences.put(agentId, presenceUpdated);
            }
            presenceExpected = presenceExisted;
            apl = listener;
        }
        finally {
            lock.unlock();
        }
        if (null != apl && null != presenceUpdated && !presenceUpdated.equals(presenceExpected)) {
            apl.handle(
                new AgentPresenceUpdated()
                    .setAgentId(agentId)
                    .setPresenceExpired(presenceExpected)
                    .setPresenceUpdated(presenceUpdated)
                    .setSource(source));
        }
    }

    public void setAgentBysnes(@NonNull String agentId, @NonNull String name, boolean value)
    {
        setAgentBysnes(agentId, name, value, null);
    }

    public void setAgentGracefulModeOn(@NonNull String agentId, boolean modeOn, String source)
    {
        Preconditions.checkArgument(!agentId.isEmpty());
        Preconditions.checkNotNull(listener);

        AgentPresenceListener apl;
        AgentPresence presenceCreated; // if not existed
        AgentPresence presenceExpired; // if existed
        AgentPresence presenceUpdated; // if existed
        apl = null;
        presenceCreated = null;
        presenceExpired = null;
        presenceUpdated = null;
        lock.lock();
        try {
            if (!agentsModeOn.containsKey(agentId) || modeOn != agentsModeOn.get(agentId)) {
                agentsModeOn.put(agentId, modeOn);
                apl = listener;
                final long now = timeSource.currentTimeMillis();
                Set<String> busyness = agentsBusyness.get(agentId);
                if (null == busyness) {
                    busyness = new HashSet<>();
                }
                if (presences.containsKey(agentId)) {
                    presenceExpired = presences.get(agentId);
                    presenceUpdated = new AgentPresence(presenceExpired)
                        .setCurrentTs(now)
                        .setGracefulModeOn(modeOn);
                    if (null != presenceExpired.getFutureTs()) {
                        if (null != presenceExpired.getFuturePresence()) {
                            if (!busyness.contains(CALL_TYPE)) {
                                if (busyness.contains(PREVIEW_TYPE)) {
                                    for (Map.Entry<String, Boolean> ent : presenceUpdated.getFuturePresence().entrySet()) {
                                        if (!ent.getKey().equals(CALL_TYPE) && !ent.getKey().equals(PREVIEW_TYPE)) {
                                            presenceUpdated.getCurrentPresence().put(ent.getKey(), ent.getValue());
                                        }
                                    }
                                } else {
                                    presenceUpdated.getCurrentPresence().putAll(presenceUpdated.getFuturePresence());
                                }
                            }
                            presenceUpdated.setFutureTs(null);
                            if (presenceUpdated.getCurrentPresence().equals(presenceUpdated.getFuturePresence())) {
                                presenceUpdated.setCurrentReason(presenceUpdated.getFutureReason());
                                presenceUpdated.setFuturePresence(null);
                                presenceUpdated.setFutureReason(null);
                            }
                        } else {
                            presenceUpdated.setFutureTs(null).setFuturePresence(null).setFutureReason(null);
                        }
                    }
                    presences.put(agentId, presenceUpdated);
                } else {
                    presenceCreated = new AgentPresence()
                        .setCurrentTs(now)
                        .setCurrentPresence(new HashMap<>())
                        .setBusyness(new HashSet<>(busyness))
                        .setGracefulModeOn(modeOn);
                    presences.put(agentId, presenceCreated);
                }
            }
        }
        finally {
            lock.unlock();
        }
        if (null != apl) {
            if (null != presenceExpired && null != presenceUpdated) {
                apl.handle(
                    new AgentPresenceUpdated()
                        .setAgentId(agentId)
                        .setPresenceExpired(presenceExpired)
                        .setPresenceUpdated(presenceUpdated)
                        .setSource(source));
            } else if (null != presenceCreated) {
                apl.handle(
                    new AgentPresenceCreated()
                        .setAgentId(agentId)
                        .setPresenceCreated(presenceCreated)
                        .setSource(source));
            }
        }
    }

    public void setAgentGracefulModeOn(@NonNull String agentId, boolean modeOn)
    {
        setAgentGracefulModeOn(agentId, modeOn, null);
    }

    public AgentPresence getAgentPresence(@NonNull String agentId)
    {
        Preconditions.checkArgument(!agentId.isEmpty());

        lock.lock();
        try {
            AgentPresence result = presences.get(agentId);

            return null == result ? null : new AgentPresence(result);
        }
        finally {
            lock.unlock();
        }
    }

    private AgentPresence setAgentPresenceImpl(
        @NonNull String agentId,
        @NonNull Map<String, Boolean> update,
        String source,
        String reason,
        boolean immediately)
    {
        Preconditions.checkArgument(!agentId.isEmpty());
        lock.lock();
        try {

            final boolean agentExisted = presences.containsKey(agentId);
            final long now = timeSource.currentTimeMillis();
            final AgentPresence presenceExpected; // should be always equal to presenceExisted
            final AgentPresence presenceExisted;
            presenceExisted = agentExisted ? presences.get(agentId) : new AgentPresence().setCurrentTs(now);
            presenceExpected = presenceExisted;
            final AgentPresence presenceUpdated = new AgentPresence(presenceExisted);
            final Map<String, Boolean> currentPresence = getOrDefault(presenceUpdated.getCurrentPresence(), new HashMap<>());
            presenceUpdated.setCurrentPresence(currentPresence);
            final Set<String> busyness = getOrDefault(agentsBusyness.get(agentId), new HashSet<>());
            presenceUpdated.setBusyness(new HashSet<>(busyness));
            final Map<String, Boolean> futurePresence = new HashMap<>(currentPresence);
            futurePresence.putAll(update);

            final boolean modeOn = getAgentModeOn_(agentId);
            if (modeOn && !immediately) {
                if (!agentsBusyness.containsKey(agentId)) {
                    currentPresence.putAll(update);
                    currentPresence.keySet().retainAll(update.keySet());
                    // Restore call and preview states
                    final boolean currentCallPresence = containsKey(presenceExpected.getCurrentPresence(), CALL_TYPE) && presenceExpected.getCurrentPresence().get(CALL_TYPE).booleanValue();
                    if (currentCallPresence && update.containsKey(CALL_TYPE)) {
                        currentPresence.put(CALL_TYPE, true);
                    }
                    final boolean currentPreviewPresence = containsKey(presenceExpected.getCurrentPresence(), PREVIEW_TYPE) && presenceExpected.getCurrentPresence().get(PREVIEW_TYPE).booleanValue();
                    if (currentPreviewPresence && update.containsKey(PREVIEW_TYPE)) {
                        currentPresence.put(PREVIEW_TYPE, true);
                    }
                } else {
                    if (!agentsBusyness.get(agentId).contains(CALL_TYPE)) {
                        if (agentsBusyness.get(agentId).contains(PREVIEW_TYPE)) {
                            // While on preview, change presence only for non-CALL, non-PREVIEW tasks
                            futurePresence.forEach((k, v) -> {
                                if (!k.equals(CALL_TYPE) && !k.equals(PREVIEW_TYPE)) {
                                    currentPresence.put(k, v);
                                }
                            });
                        } else {
                            currentPresence.putAll(update);
                            currentPresence.keySet().retainAll(update.keySet());
                            // Restore call and preview states
                            final boolean currentCallPresence = containsKey(presenceExpected.getCurrentPresence(), CALL_TYPE) && presenceExpected.getCurrentPresence().get(CALL_TYPE).booleanValue();
                            if (currentCallPresence && update.containsKey(CALL_TYPE)) {
                                currentPresence.put(CALL_TYPE, true);
                            }
                            final boolean currentPreviewPresence = containsKey(presenceExpected.getCurrentPresence(), PREVIEW_TYPE) && presenceExpected.getCurrentPresence().get(PREVIEW_TYPE).booleanValue();
                            if (currentPreviewPresence && update.containsKey(PREVIEW_TYPE)) {
                                currentPresence.put(PREVIEW_TYPE, true);
                            }
                        }
                    }
                }
                if (arePresencesEqual_(futurePresence, currentPresence)) {
                    presenceUpdated.setCurrentReason(presenceUpdated.getCurrentPresence().values().contains(true) ? null : reason);
                    presenceUpdated.setFutureTs(null);
                    presenceUpdated.setFuturePresence(null);
                    presenceUpdated.setFutureReason(null);
                } else {
                    if (!isAgentOnCall(agentId) && !isAgentOnPreview(agentId)) {
                        presenceUpdated.setCurrentReason(REASON_ID_TASK_COMPLETION);
                        presenceUpdated.setFuturePresence(futurePresence);
                        presenceUpdated.setFutureReason(reason);
                        if (!presenceUpdated.equals(presenceExpected) && null == presenceUpdated.getFutureTs()) {
                            // Schedule the update only if it won't produce the same AgentPresenceUpdated
                            // Field futureTs is supposed to be unused during graceful mode off
                            final long awakeAt = now + gracefulDelayMs;
                            presenceUpdated.setFutureTs(awakeAt);
                            Set<String> scheduleAt = schedule.containsKey(awakeAt) ? schedule.get(awakeAt) : new HashSet<>();
                            scheduleAt.add(agentId);
                            schedule.put(awakeAt, scheduleAt);
                            scheduler.schedule(runnable, gracefulDelayMs, TimeUnit.MILLISECONDS);
                        }
                    } else {
                        presenceUpdated.setFutureTs(null);
                        presenceUpdated.setFuturePresence(futurePresence);
                        presenceUpdated.setFutureReason(reason);
                        assert(isDelayed(presenceUpdated));
                    }
                }
            }
            else {
                if (!agentsBusyness.containsKey(agentId)) {
                    currentPresence.putAll(update);
                } else {
                    if (!agentsBusyness.get(agentId).contains(CALL_TYPE)) {
                        if (agentsBusyness.get(agentId).contains(PREVIEW_TYPE)) {
                            // While on preview, change presence only for non-CALL, non-PREVIEW tasks
                            futurePresence.forEach((k, v) -> {
                                if (!k.equals(CALL_TYPE) && !k.equals(PREVIEW_TYPE)) {
                                    currentPresence.put(k, v);
                                }
                            });
                        } else {
                            currentPresence.putAll(update);
                        }
                    }
                }
                presenceUpdated.setFutureTs(null);
                if (arePresencesEqual_(futurePresence, currentPresence)) {
                    // this agent is on a call and is trying to become not ready
                    if (isAgentOnCall(agentId) && isNotReadyPresence(futurePresence)) {
                        presenceUpdated.setFuturePresence(futurePresence);
                        presenceUpdated.setFutureReason(reason);
                        assert(isDelayed(presenceUpdated));
                    } else {
                        presenceUpdated.setCurrentReason(presenceUpdated.getCurrentPresence().values().contains(true) ? null : reason);
                        presenceUpdated.setFuturePresence(null);
                        presenceUpdated.setFutureReason(null);
                        assert(!isDelayed(presenceUpdated));
                    }
                } else {
                    presenceUpdated.setFuturePresence(futurePresence);
                    presenceUpdated.setFutureReason(reason);
                    assert(isDelayed(presenceUpdated));
                }
            }
            if (!agentExisted) {
                presenceUpdated.setCurrentTs(now);
                presences.put(agentId, presenceUpdated);
                listener.handle(
                    new AgentPresenceCreated()
                        .setAgentId(agentId)
                        .setPresenceCreated(presenceUpdated)
                        .setSource(source));
            } else {
                presenceUpdated.setCurrentTs(now);
                presences.put(agentId, presenceUpdated);
                listener.handle(
                    new AgentPresenceUpdated()
                        .setAgentId(agentId)
                        .setPresenceExpired(presenceExpected)
                        .setPresenceUpdated(presenceUpdated)
                        .setSource(source));
            }
            return presenceUpdated;
        }
        finally {
            lock.unlock();
        }
    }

    boolean isAgentOnCall(String agentId)
    {
        return agentsBusyness.containsKey(agentId) && agentsBusyness.get(agentId).contains(CALL_TYPE);
    }

    boolean isAgentOnPreview(String agentId)
    {
        return agentsBusyness.containsKey(agentId) && agentsBusyness.get(agentId).contains(PREVIEW_TYPE);
    }

    boolean isNotReadyPresence(final Map<String, Boolean> presence)
    {
        return null != presence && !presence.values().contains(true);
    }

    private final Runnable runnable;
    private final ScheduledExecutorService scheduler;
    private AgentPresenceListener listener;
    private TimeSource timeSource;
    private long gracefulDelayMs;

    public AgentPresence setAgentPresence(
        String agentId,
        Map<String, Boolean> update,
        String source,
        String reason)
    {
        return setAgentPresenceImpl(agentId, update, source, reason, false);
    }

    public AgentPresence setAgentPresence(
        String agentId,
        Map<String, Boolean> update,
        String reason)
    {
        return setAgentPresence(agentId, update, null, reason);
    }

    public AgentPresence setAgentPresenceImmediately(
        String agentId,
        Map<String, Boolean> update,
        String source,
        String reason)
    {
        return setAgentPresenceImpl(agentId, update, source, reason, true);
    }

    public AgentPresence setAgentPresenceImmediately(
        String agentId,
        Map<String, Boolean> update,
        String reason)
    {
        return setAgentPresenceImmediately(agentId, update, null, reason);
    }
}
