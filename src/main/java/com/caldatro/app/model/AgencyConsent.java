/*
 * Holds one agency's name, numeric id and a settings JSON object kept as a string.
 * getParsedSettings parses that string back through AppHelpers, and setSettings replaces it whole,
 * so edits made to a parsed tree are lost until passed to setSettings.
 */
package com.caldatro.app.model;

import com.google.gson.JsonObject;
import com.caldatro.app.tools.AppHelpers;

import java.io.Serializable;

public class AgencyConsent implements Serializable {
    private String name;
    private int id;
    private String settingsJson;

    public AgencyConsent() {
    }

    public AgencyConsent(String name, int id, boolean isAgency) {
        this.name = name;
        this.id = id;
        this.settingsJson = defaultSettings().toString();
    }

    public JsonObject getParsedSettings() {
        return AppHelpers.parseJsonObject(settingsJson);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JsonObject defaultSettings() {
        JsonObject valueStatment = new JsonObject();
        valueStatment.addProperty("value", false);
        valueStatment.addProperty("lastRequest", "");

        // All four keys point at the same valueStatment object, so changing one entry in the
        // returned tree changes all four until the tree is turned into a string.
        JsonObject obj = new JsonObject();
        obj.add("restrictData", valueStatment);
        obj.add("agencyConsent", valueStatment);
        obj.add("dataAccessRequest", valueStatment);
        obj.add("dataRemoval", valueStatment);

        return obj;
    }

    public void setSettings(JsonObject settings) {
        this.settingsJson = settings.toString();
    }
}
