/*
 * Repeats the graceful-mode checks against a GracefulModeManager whose createAgent also takes a
 * capable flag, which is stored in GracefulMode and shown in its text. The tests expect the mode
 * still to follow the global switch and skill overlap with a running campaign, whatever the flag
 * says.
 */
package com.syratec.gast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against part 002's GracefulModeManager, which this module's classes put ahead of 001_gast's.
 */
class GracefulModeManagerTest {

  /**
   * Listener calls as text, in call order.
   */
  private final List<String> calls = new ArrayList<>();
  private GracefulModeManager manager;

  /** A HashSet, since Set.of refuses the contains(null) that setAgentSkills asks. */
  private static Set<String> skills(String... skills) {
    return new HashSet<>(Arrays.asList(skills));
  }

  @BeforeEach
  void setUp() {
    manager = new GracefulModeManager();
    manager.setListener(new GracefulModeListener() {
      @Override
      public void onCreated(GracefulMode gracefulMode) {
        calls.add("created " + gracefulMode);
      }

      @Override
      public void onUpdated(GracefulMode gracefulMode) {
        calls.add("updated " + gracefulMode);
      }

      @Override
      public void onRemoved(GracefulMode gracefulMode) {
        calls.add("removed " + gracefulMode);
      }
    });
  }

  @Test
  void switchesAgentsWhoseSkillsMeetARunningCampaign() throws Exception {
    // a1 is created not capable, yet its mode is expected to switch on and off as for any agent,
    // with capable:false in every reported state.
    manager.createAgent("a1", false);
    // The one-argument form creates an agent reported as capable.
    manager.createAgent("a2");
    // chat is asked for by no campaign; the shared sales skill is enough to match c1.
    manager.setAgentSkills("a1", skills("sales", "chat"));
    manager.setAgentSkills("a2", skills("support"));
    manager.setCampaignSkills("c1", Set.of("sales"));
    manager.setCampaignRunning("c1", true);
    manager.setGracefulModeOn(true);
    assertTrue(manager.isGracefulModeOn("a1"));
    assertFalse(manager.isGracefulModeOn("a2"));

    // Stopping the only running campaign turns a1 off.
    manager.setCampaignRunning("c1", false);
    assertFalse(manager.isGracefulModeOn("a1"));
    manager.removeAgent("a1");
    assertEquals(List.of(
        "created {agentId:\"a1\", capable:false, modeOn:false}",
        "created {agentId:\"a2\", capable:true, modeOn:false}",
        "updated {agentId:\"a1\", capable:false, modeOn:true}",
        "updated {agentId:\"a1\", capable:false, modeOn:false}",
        "removed {agentId:\"a1\", capable:false, modeOn:false}"), calls);
  }

  @Test
  void recomputesOnSkillChangesAndTurnsAllOffWithGlobalMode() throws Exception {
    manager.createAgent("a1");
    manager.setCampaignRunning("c1", true);
    manager.setCampaignSkills("c1", Set.of("sales"));
    manager.setGracefulModeOn(true);
    // No skill of a1 meets c1 yet, so the global switch leaves it off and emits nothing.
    assertFalse(manager.isGracefulModeOn("a1"));

    manager.setAgentSkills("a1", skills("sales"));
    assertTrue(manager.isGracefulModeOn("a1"));
    // {support} shares nothing with {sales}, while {sales, support} shares one skill, so the mode
    // flips off and back on.
    manager.setCampaignSkills("c1", Set.of("support"));
    assertFalse(manager.isGracefulModeOn("a1"));
    manager.setCampaignSkills("c1", Set.of("sales", "support"));
    assertTrue(manager.isGracefulModeOn("a1"));
    manager.setGracefulModeOn(false);
    assertFalse(manager.isGracefulModeOn("a1"));
    // One create and four updates, one for each flip of a1's mode.
    assertEquals(5, calls.size());
  }

  @Test
  void refusesDuplicateAndUnknownAgents() throws Exception {
    manager.createAgent("a1");
    assertThrows(IllegalArgumentException.class, () -> manager.createAgent("a1"));
    assertThrows(IllegalArgumentException.class, () -> manager.setAgentSkills("a2", skills("sales")));
    assertThrows(IllegalArgumentException.class, () -> manager.createAgent(""));
    // Without a listener, createAgent throws NullPointerException.
    assertThrows(NullPointerException.class, () -> new GracefulModeManager().createAgent("a1"));
  }
}
