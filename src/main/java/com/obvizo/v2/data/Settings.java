/*
 * Reads assets/settings.json into a static object of sections and answers per-section flags and
 * types from it. load must run before the getters, or every section reads as missing; MusicService
 * calls it in onCreate.
 */
package com.obvizo.v2.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read from assets/settings.json. A section or flag that the file lacks reads
 * false.
 */
public final class Settings {
    private static JSONObject sSections = new JSONObject();

    public static void load(Context context) {
        try (InputStream in = context.getAssets().open("settings.json")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // file as one token.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
        } catch (IOException | JSONException e) {
            // A missing file, or one without gbsettings.sections, makes load fail instead of
            // leaving every section empty.
            throw new IllegalStateException("Cannot read settings.json", e);
        }
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return section(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("livenobufferwhenstopped");
    }

    /** The section's type, or null when it is missing or unknown. */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = section(sectionId).optString("type");
        for (SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values()) {
            // Names are matched exactly and case-sensitively, so a type of "audio" gives null.
            if (moduleType.name().equals(type)) {
                return moduleType;
            }
        }
        return null;
    }

    private static JSONObject section(String sectionId) {
        JSONObject section = sSections.optJSONObject(sectionId);
        // An empty object for an unknown section makes every opt call give its default, so flags
        // read false and no type matches.
        return section != null ? section : new JSONObject();
    }
}
