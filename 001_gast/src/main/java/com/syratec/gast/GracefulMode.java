/*
 * Mutable per-agent record of whether the agent can use graceful mode and whether it is on now;
 * Lombok supplies the constructors, accessors and field-based equality.
 */
package com.syratec.gast;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@AllArgsConstructor
@RequiredArgsConstructor
@Data
public class GracefulMode {
    String agentId;
    boolean capable;
    boolean modeOn;

    @Override
    public String toString() {
        // Builds JSON-like text by hand and quotes agentId only when it is non-null.
        return "{" +
                "agentId:" + (null == agentId ? "null" : ("\"" + agentId + "\"")) +
                ", capable:" + (capable ? "true" : "false") +
                ", modeOn:" + (modeOn ? "true" : "false") +
                "}";
    }
}
