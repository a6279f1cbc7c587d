/*
 * Exercises AgentPresenceManager through its listener. Each emitted event is recorded together
 * with the AgentPresence that the PRESENCE visitor pulls out of it, so tests can check both the
 * order of events and the state each one carried. A real single-thread scheduler runs the delayed
 * changes, so tests that wait on graceful delays poll the event list with short sleeps, except
 * where a fixed time source is set. The cases cover creation and removal, changes held while a
 * task key is busy, changes delayed while graceful mode is on, and how these interact.
 */
package com.syratec.gast;

import com.syratec.gast.impl.AgentPresenceCreated;
import com.syratec.gast.impl.AgentPresenceEvent;
import com.syratec.gast.impl.AgentPresenceEventVisitor;
import com.syratec.gast.impl.AgentPresenceListener;
import com.syratec.gast.impl.AgentPresenceRemoved;
import com.syratec.gast.impl.AgentPresenceUpdated;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentPresenceManagerTest {
    /**
     * Maps each of the three event kinds to the presence snapshot it carries, so every event
     * yields one AgentPresence for the presences list.
     */
    private static final AgentPresenceEventVisitor<AgentPresence> PRESENCE = new AgentPresenceEventVisitor<>() {
        @Override
        public AgentPresence visit(AgentPresenceCreated created) {
            return created.getPresenceCreated();
        }

        @Override
        public AgentPresence visit(AgentPresenceUpdated updated) {
            return updated.getPresenceUpdated();
        }

        @Override
        public AgentPresence visit(AgentPresenceRemoved removed) {
            return removed.getPresenceRemoved();
        }
    };

    /**
     * Copy-on-write lists, because delayed changes reach the listener on the scheduler thread
     * while the test thread polls size() and reads the last entry.
     */
    private final List<AgentPresenceEvent<?>> events = new CopyOnWriteArrayList<>();
    /** What PRESENCE returned for each event, in the order of events. */
    private final List<AgentPresence> presences = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService scheduler;
    private AgentPresenceManager manager;

    @BeforeEach
    void setUp() {
        // A fresh scheduler for each test, so a task blocked or queued in one test cannot reach
        // the next; tearDown stops it with shutdownNow.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        manager = new AgentPresenceManager(scheduler);
        manager.setListener(new AgentPresenceListener() {
            @Override
            public <T extends AgentPresenceEvent<T>> void handle(AgentPresenceEvent<T> event) {
                try {
                    // The presence is added before the event, so once a polling thread sees
                    // events.size() grow, lastPresence() already holds the matching snapshot.
                    presences.add(event.accept(PRESENCE));
                } catch (Exception e) {
                    // accept declares Exception, which handle cannot throw, so it is wrapped in an
                    // unchecked exception.
                    throw new IllegalStateException(e);
                }
                events.add(event);
            }
        });
    }

    @AfterEach
    void tearDown() {
        scheduler.shutdownNow();
    }

    /**
     * Throws IndexOutOfBoundsException if no event has arrived yet.
     */
    private AgentPresence lastPresence() {
        return presences.get(presences.size() - 1);
    }

    /**
     * Presence is set while the mode is still off, so CALL and PREVIEW apply at once; only later
     * changes to a1 go through the graceful delay.
     */
    private void readyWithGracefulModeOn(long gracefulDelayMs) {
        manager.setGracefulDelayMs(gracefulDelayMs);
        manager.createAgent("a1");
        manager.setAgentPresence("a1", Map.of("CALL", true, "PREVIEW", true), null);
        manager.setAgentGracefulModeOn("a1", true);
    }

    @Test
    void createsCopiesAndRemovesAgents() {
        manager.createAgent("a1", "router");
        AgentPresenceCreated created = (AgentPresenceCreated) events.get(0);
        assertEquals("a1", created.getAgentId());
        assertEquals("router", created.getSource());
        // A new agent starts with an empty current presence.
        assertEquals(Map.of(), lastPresence().getCurrentPresence());

        // getAgentPresence is expected to hand out a copy: writing into the returned map leaves
        // the stored presence unchanged.
        manager.getAgentPresence("a1").getCurrentPresence().put("CALL", true);
        assertEquals(Map.of(), manager.getAgentPresence("a1").getCurrentPresence());

        manager.removeAgent("a1", "router");
        AgentPresenceRemoved removed = (AgentPresenceRemoved) events.get(1);
        assertEquals("a1", removed.getAgentId());
        // Nothing changed a1 between creation and removal, so the removed event carries the same
        // presence as the created one.
        assertEquals(created.getPresenceCreated(), lastPresence());
        assertNull(manager.getAgentPresence("a1"));

        manager.createAgent("a2");
        // Duplicate, unknown and empty ids are refused with IllegalArgumentException and emit no
        // event: the 3 events are a1 created, a1 removed and a2 created.
        assertThrows(IllegalArgumentException.class, () -> manager.createAgent("a2"));
        assertThrows(IllegalArgumentException.class, () -> manager.removeAgent("a1"));
        assertThrows(IllegalArgumentException.class, () -> manager.createAgent(""));
        assertEquals(3, events.size());
    }

    @Test
    void withGracefulModeOffAppliesAtOnceOrWhenCallEnds() {
        manager.createAgent("a1");
        manager.setAgentPresence("a1", Map.of("CALL", true), null);
        assertTrue(events.get(1) instanceof AgentPresenceUpdated);
        assertEquals(Map.of("CALL", true), lastPresence().getCurrentPresence());

        // While CALL is busy, the requested change is parked as the future presence and the
        // current presence stays as it was.
        manager.setAgentBysnes("a1", "CALL", true);
        manager.setAgentPresence("a1", Map.of("CALL", false), "lunch");
        AgentPresence waiting = manager.getAgentPresence("a1");
        assertEquals(Map.of("CALL", true), waiting.getCurrentPresence());
        assertEquals(Map.of("CALL", false), waiting.getFuturePresence());

        // Ending the CALL task applies the parked change with its reason and clears the future
        // presence.
        manager.setAgentBysnes("a1", "CALL", false);
        AgentPresence applied = lastPresence();
        assertEquals(Map.of("CALL", false), applied.getCurrentPresence());
        assertEquals("lunch", applied.getCurrentReason());
        assertNull(applied.getFuturePresence());
        assertEquals(applied, manager.getAgentPresence("a1"));
    }

    @Test
    void withGracefulModeOnTheSchedulerAppliesTheChangeAfterTheDelay() throws InterruptedException {
        readyWithGracefulModeOn(100);
        // With graceful mode on, the returned presence still has CALL on, reason "-7" and a future
        // timestamp of current time plus the 100 ms delay, and it is also the last snapshot
        // emitted.
        AgentPresence waiting = manager.setAgentPresence("a1", Map.of("CALL", false), "lunch");
        assertEquals("-7", waiting.getCurrentReason());
        assertEquals(Long.valueOf(waiting.getCurrentTs() + 100), waiting.getFutureTs());
        assertEquals(Boolean.TRUE, waiting.getCurrentPresence().get("CALL"));
        assertEquals(waiting, lastPresence());

        final int before = events.size();
        // Polls up to 100 times at 50 ms, about 5 seconds, until the scheduler emits the applied
        // change.
        for (int i = 0; i < 100 && events.size() == before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, events.size());
        AgentPresence applied = lastPresence();
        // The change merges into the current map: PREVIEW, not named in the request, keeps its
        // true value.
        assertEquals(Map.of("CALL", false, "PREVIEW", true), applied.getCurrentPresence());
        assertEquals("lunch", applied.getCurrentReason());
        assertNull(applied.getFutureTs());

        // This call skips the graceful delay although the mode is still on for a1.
        manager.setAgentPresenceImmediately("a1", Map.of("PREVIEW", false), "break");
        assertEquals(Map.of("CALL", false, "PREVIEW", false), lastPresence().getCurrentPresence());
        assertEquals("break", lastPresence().getCurrentReason());
        assertNull(lastPresence().getFutureTs());
    }

    @Test
    void removingAnAgentDuringTheDelayKeepsTheOthersDueAtTheSameTime() throws InterruptedException {
        // The latch holds the single scheduler thread, so the delayed changes stay queued until
        // countDown; with time fixed at 1000 and a zero delay, a1's and a2's changes both fall due
        // at 1000.
        final CountDownLatch release = new CountDownLatch(1);
        scheduler.submit(() -> release.await(1, TimeUnit.MINUTES));
        manager.setTimeSource(() -> 1000L);
        readyWithGracefulModeOn(0);
        manager.createAgent("a2");
        manager.setAgentPresence("a2", Map.of("CALL", true), null);
        manager.setAgentGracefulModeOn("a2", true);
        manager.setAgentPresence("a1", Map.of("CALL", false), "lunch");
        manager.setAgentPresence("a2", Map.of("CALL", false), "lunch");
        // Removing a1 while its change is queued must not drop a2's change due at the same
        // instant: exactly one event, for a2, follows the release.
        manager.removeAgent("a1");

        final int before = events.size();
        release.countDown();
        for (int i = 0; i < 100 && events.size() == before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, events.size());
        assertEquals("a2", events.get(before).getAgentId());
        assertEquals("lunch", lastPresence().getCurrentReason());
    }

    @Test
    void whileOnPreviewOnlyOtherKeysChange() {
        manager.createAgent("a1");
        manager.setAgentPresence("a1", Map.of("CALL", true, "PREVIEW", true, "CHAT", true), null);
        manager.setAgentBysnes("a1", "PREVIEW", true);
        manager.setAgentPresence("a1", Map.of("CALL", false, "PREVIEW", false, "CHAT", false), "lunch");
        // With PREVIEW busy, CHAT changes at once while CALL and PREVIEW, both task types, keep
        // their values until PREVIEW ends.
        assertEquals(Map.of("CALL", true, "PREVIEW", true, "CHAT", false), lastPresence().getCurrentPresence());

        manager.setAgentBysnes("a1", "PREVIEW", false);
        assertEquals(Map.of("CALL", false, "PREVIEW", false, "CHAT", false), lastPresence().getCurrentPresence());
    }

    @Test
    void turningGracefulModeOffAppliesTheScheduledChangeAtOnce() {
        readyWithGracefulModeOn(60_000);
        manager.setAgentPresence("a1", Map.of("CALL", false), "lunch");
        // Turning the mode off applies the pending change at once instead of waiting out the 60 s
        // delay.
        manager.setAgentGracefulModeOn("a1", false);
        AgentPresence applied = lastPresence();
        assertEquals(Map.of("CALL", false, "PREVIEW", true), applied.getCurrentPresence());
        assertEquals("lunch", applied.getCurrentReason());
        assertNull(applied.getFuturePresence());
        assertNull(applied.getFutureTs());
    }

    @Test
    void aCallDuringTheDelayHoldsTheChangeUntilTheCallEnds() {
        // The 60 s delay keeps the scheduled change from firing while the test runs.
        readyWithGracefulModeOn(60_000);
        manager.setAgentPresence("a1", Map.of("CALL", false), "lunch");
        // Starting a call while the change waits drops its due time and holds it as the future
        // presence, with reason "0", until the call ends.
        manager.setAgentBysnes("a1", "CALL", true);
        AgentPresence held = lastPresence();
        assertEquals("0", held.getCurrentReason());
        assertNull(held.getFutureTs());
        assertEquals(Map.of("CALL", false, "PREVIEW", true), held.getFuturePresence());

        manager.setAgentBysnes("a1", "CALL", false);
        assertEquals(Map.of("CALL", false, "PREVIEW", true), lastPresence().getCurrentPresence());
        assertEquals("lunch", lastPresence().getCurrentReason());
    }
}
