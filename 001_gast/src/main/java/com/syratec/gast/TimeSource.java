package com.syratec.gast;

/**
 * Source of the current time in milliseconds.
 */
public interface TimeSource {
    /**
     * Exists so callers can supply a controllable clock in place of the system one.
     */
    long currentTimeMillis();
}
