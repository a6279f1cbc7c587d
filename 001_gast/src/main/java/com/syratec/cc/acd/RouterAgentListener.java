/*
 * Declares the callbacks a router receives for an agent's life cycle, availability, accepted tasks
 * and active skills, keyed by a numeric agent id, with TaskType separating call tasks from preview
 * tasks.
 */
package com.syratec.cc.acd;

import java.util.Set;

/**
 * Callbacks of the router for agent events.
 */
public interface RouterAgentListener {
    enum TaskType {
        CALL,
        PREVIEW
    }

    void onAddAgent(Long agentId, String stationId, String stationType);

    void onUpdateAgent(Long agentId, String stationId, String stationType);

    void onRemoveAgent(Long agentId);

    void onAvailable(Long agentId);

    void onUnavailable(Long agentId);

    void onTaskAccepted(Long agentId, Long campaignId, TaskType type);

    void onUpdateSkills(Long agentId, Set<Long> activeSkillIds);
}
