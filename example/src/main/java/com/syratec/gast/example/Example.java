/*
 * Wires the two managers so every graceful-mode state reported for an agent is pushed into the
 * presence manager, then runs one agent through a delayed change. Agent 1001 gets a skill that a
 * running campaign asks for, so turning the global mode on switches its graceful mode on; a lunch
 * change is then requested, and the presence is printed right away and again after the delay.
 */
package com.syratec.gast.example;

import com.syratec.gast.AgentPresenceManager;
import com.syratec.gast.GracefulMode;
import com.syratec.gast.GracefulModeListener;
import com.syratec.gast.GracefulModeManager;
import com.syratec.gast.impl.AgentPresenceCreated;
import com.syratec.gast.impl.AgentPresenceEvent;
import com.syratec.gast.impl.AgentPresenceEventVisitor;
import com.syratec.gast.impl.AgentPresenceListener;
import com.syratec.gast.impl.AgentPresenceRemoved;
import com.syratec.gast.impl.AgentPresenceUpdated;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Joins the presence and graceful mode managers as a back end would, and prints what they do.
 */
public class Example {
    /**
     * main sleeps this delay plus 200 ms so the scheduled change has time to apply before the
     * final print.
     */
    private static final long GRACEFUL_DELAY_MS = 300;

    /**
     * Turns each event into a line naming its kind, followed by the event's own text.
     */
    private static final AgentPresenceEventVisitor<String> PRINTER = new AgentPresenceEventVisitor<>() {
        @Override
        public String visit(AgentPresenceCreated created) {
            return "created " + created;
        }

        @Override
        public String visit(AgentPresenceUpdated updated) {
            return "updated " + updated;
        }

        @Override
        public String visit(AgentPresenceRemoved removed) {
            return "removed " + removed;
        }
    };

    public static void main(String[] args) throws Exception {
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            final AgentPresenceManager presences = new AgentPresenceManager(scheduler);
            presences.setGracefulDelayMs(GRACEFUL_DELAY_MS);
            presences.setListener(new AgentPresenceListener() {
                @Override
                public <T extends AgentPresenceEvent<T>> void handle(AgentPresenceEvent<T> event) {
                    try {
                        System.out.println(event.accept(PRINTER));
                    } catch (Exception e) {
                        // accept declares Exception, which handle cannot throw, so it is wrapped
                        // in an unchecked exception.
                        throw new IllegalStateException(e);
                    }
                }
            });

            final GracefulModeManager modes = new GracefulModeManager();
            modes.setListener(new GracefulModeListener() {
                // Both the first state and every later change are forwarded, so the presence
                // manager always holds the agent's current mode.
                @Override
                public void onCreated(GracefulMode gracefulMode) {
                    presences.setAgentGracefulModeOn(gracefulMode.getAgentId(), gracefulMode.isModeOn());
                }

                @Override
                public void onUpdated(GracefulMode gracefulMode) {
                    presences.setAgentGracefulModeOn(gracefulMode.getAgentId(), gracefulMode.isModeOn());
                }

                @Override
                public void onRemoved(GracefulMode gracefulMode) {
                }
            });

            modes.createAgent("1001");
            modes.setAgentSkills("1001", Collections.singleton("sales"));
            modes.setCampaignSkills("spring-sale", Set.of("sales"));
            modes.setCampaignRunning("spring-sale", true);
            presences.setAgentPresence("1001", Map.of("CALL", true, "PREVIEW", true), null);
            // Skills and a running campaign are already in place, so this call switches 1001's
            // mode on before the lunch change is requested.
            modes.setGracefulModeOn(true);
            presences.setAgentPresence("1001", Map.of("CALL", false), "lunch");
            System.out.println("waiting: " + presences.getAgentPresence("1001"));
            Thread.sleep(GRACEFUL_DELAY_MS + 200);
            System.out.println("final: " + presences.getAgentPresence("1001"));
        } finally {
            // Without shutdown, the scheduler's non-daemon thread would keep the JVM running after
            // main returns.
            scheduler.shutdown();
        }
    }
}
