/*
 * The first getter call reads the whole asset and keeps its gbsettings.sections object in a static
 * field, so GBApplication's onCreate must have run by then. If reading fails, the field stays null
 * and the next call tries again.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read once from assets/gbsettings.json. A section that the file does not
 * name is an AUDIO section with every flag off.
 */
public class Settings {

    private static JSONObject sSections;

    private static JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("gbsettings.json")) {
                // \\A matches only at the start of input, so next() returns the whole stream. An
                // empty asset makes next() throw NoSuchElementException, which the catch below
                // does not cover.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read gbsettings.json", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        // A type other than LIVE or AUDIO makes valueOf throw IllegalArgumentException.
        return SettingsConstants.ModuleType.valueOf(getSection(sectionId).optString("type", "AUDIO"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("livenobufferwhenstopped");
    }
}
