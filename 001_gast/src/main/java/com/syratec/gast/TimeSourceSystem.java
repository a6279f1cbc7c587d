/*
 * Supplies wall-clock time by delegating to System.currentTimeMillis.
 */
package com.syratec.gast;

public class TimeSourceSystem implements TimeSource {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
