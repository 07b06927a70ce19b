/*
 * Carries an integer command; RESOURCE_LOADED, zero, is the only one defined.
 */
package com.mitara.calculator;

public class CommonEvent {
    public int command;
    public static final int RESOURCE_LOADED = 0 ;

    public CommonEvent(int command) {
        this.command = command;
    }
}
