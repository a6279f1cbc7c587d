package com.syratec.cc.acd;

/**
 * Task types an agent can be busy with; their names are the busyness keys of AgentPresenceManager.
 */
public enum AcdTaskType {
    /**
     * Renaming a constant changes the busyness key it stands for, so callers' key strings must
     * change with it.
     */
    CALL,
    PREVIEW
}
