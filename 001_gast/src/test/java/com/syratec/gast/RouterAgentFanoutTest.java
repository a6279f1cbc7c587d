/*
 * Checks that RouterAgentFanout passes each RouterAgentListener call on to every listener
 * registered under an id. Recorder logs each call as text and can be made to throw a set Error or
 * RuntimeException after logging, so a test sees who was called, in what order, and what the
 * fanout rethrows. The cases cover one listener under two ids, removal by object or by id, removal
 * during delivery, and failing listeners.
 */
package com.syratec.gast;

import com.syratec.cc.acd.RouterAgentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RouterAgentFanoutTest {
    private static class Recorder implements RouterAgentListener {
        final List<String> events = new ArrayList<>();
        /**
         * When set, record throws after logging; error is checked first, so a Recorder with both
         * throws the Error.
         */
        RuntimeException failure;
        Error error;

        private void record(String event) {
            events.add(event);
            if (null != error) {
                throw error;
            }
            if (null != failure) {
                throw failure;
            }
        }

        @Override
        public void onAddAgent(Long agentId, String stationId, String stationType) {
            record("add " + agentId + " " + stationId + " " + stationType);
        }

        @Override
        public void onUpdateAgent(Long agentId, String stationId, String stationType) {
            record("update " + agentId + " " + stationId + " " + stationType);
        }

        @Override
        public void onRemoveAgent(Long agentId) {
            record("remove " + agentId);
        }

        @Override
        public void onAvailable(Long agentId) {
            record("available " + agentId);
        }

        @Override
        public void onUnavailable(Long agentId) {
            record("unavailable " + agentId);
        }

        @Override
        public void onTaskAccepted(Long agentId, Long campaignId, TaskType type) {
            record("accepted " + agentId + " " + campaignId + " " + type);
        }

        @Override
        public void onUpdateSkills(Long agentId, Set<Long> activeSkillIds) {
            record("skills " + agentId + " " + activeSkillIds);
        }
    }

    private final RouterAgentFanout fanout = new RouterAgentFanout();

    @Test
    void deliversEachEventToEveryListenerUntilDeleted() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        fanout.addListener("first", first);
        // The same object under two ids is called twice per event, hence 14 entries for 7 events.
        fanout.addListener("first-again", first);
        fanout.addListener("second", second);

        fanout.onAddAgent(1L, "s1", "sip");
        fanout.onUpdateAgent(1L, "s2", "webrtc");
        fanout.onAvailable(1L);
        fanout.onUnavailable(1L);
        fanout.onTaskAccepted(1L, 5L, RouterAgentListener.TaskType.PREVIEW);
        fanout.onUpdateSkills(1L, Set.of(9L));
        fanout.onRemoveAgent(1L);
        List<String> expected = List.of("add 1 s1 sip", "update 1 s2 webrtc", "available 1", "unavailable 1",
                "accepted 1 5 PREVIEW", "skills 1 [9]", "remove 1");
        assertEquals(expected, second.events);
        assertEquals(14, first.events.size());

        // Removing by object drops both of first's registrations, so its count stays 14; removing
        // by id then stops second, whose eighth and last entry is available 2.
        fanout.delListener(first);
        fanout.onAvailable(2L);
        fanout.delListener("second");
        fanout.onAvailable(3L);
        assertEquals(14, first.events.size());
        assertEquals("available 2", second.events.get(7));
        assertEquals(8, second.events.size());
    }

    @Test
    void listenersMayDeleteThemselvesWhileAnEventIsDelivered() {
        List<Recorder> once = new ArrayList<>();
        for (String id : List.of("once", "once-too")) {
            // Each listener removes itself while onAvailable is delivered; both still get event 1,
            // so removal does not skip the next listener, and neither gets event 2.
            Recorder listener = new Recorder() {
                @Override
                public void onAvailable(Long agentId) {
                    super.onAvailable(agentId);
                    fanout.delListener(this);
                }
            };
            fanout.addListener(id, listener);
            once.add(listener);
        }

        fanout.onAvailable(1L);
        fanout.onAvailable(2L);
        assertEquals(List.of("available 1"), once.get(0).events);
        assertEquals(List.of("available 1"), once.get(1).events);
    }

    @Test
    void callsEveryListenerThenRethrowsTheErrorBeforeTheRuntimeException() {
        Recorder failing = new Recorder();
        failing.failure = new IllegalStateException("listener failed");
        Recorder erring = new Recorder();
        erring.error = new AssertionError("listener erred");
        Recorder healthy = new Recorder();
        fanout.addListener("failing", failing);
        fanout.addListener("erring", erring);
        fanout.addListener("healthy", healthy);

        // erring sits between failing and healthy, yet healthy is still called, and the fanout
        // throws the very Error object rather than the earlier RuntimeException.
        assertSame(erring.error, assertThrows(AssertionError.class, () -> fanout.onAvailable(1L)));
        assertEquals(List.of("available 1"), healthy.events);
        assertEquals(List.of("available 1"), failing.events);

        fanout.delListener(erring);
        // With the Error gone, the stored RuntimeException itself is rethrown, again only after
        // healthy was called.
        assertSame(failing.failure, assertThrows(IllegalStateException.class, () -> fanout.onAvailable(2L)));
        assertEquals(List.of("available 1", "available 2"), healthy.events);
    }
}
