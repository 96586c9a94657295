/*
 * Names the kinds of section that the settings file can declare.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {
    /** The type of a section in the settings file. */
    public enum ModuleType {
        AUDIO, LIVE
    }
}
