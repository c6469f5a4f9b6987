/*
 * Holds the signed-in user's tokens, server URL, identity fields, a mode string, a consent status
 * and a list of per-agency consents. toSessionJson wraps the fields under a "session" key, and the
 * JsonObject constructor reads that same wrapper back. The constructor restores only token,
 * refreshToken, serverUrl, customMode, username and consentStatus, so names, email, phone and
 * agencies are lost on that round trip. Agencies are attached separately through setAgencies,
 * which findAgency depends on.
 */
package com.caldatro.app.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

public class Session {
    private String token,refreshToken, serverUrl, firstName,middleName, lastName, fullName, username, email, phone, customMode, consentStatus;
    private List<AgencyConsent> agencies;

    public Session(String token, String refreshToken, String firstName,String middleName, String lastName, String username, String email, String phone) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        // Joins the names with no separator and leaves out middleName: "first" and "last" give
        // "firstlast", and a null part appears as the text "null".
        this.fullName = this.firstName+this.lastName;
        this.username = username;
        this.email = email;
        this.phone = phone;
    }

    public Session(JsonObject jsonSess) {
        // A null argument or one without "session" leaves every field null. Otherwise all six keys
        // must be present and hold strings: a missing key makes get return null and throws
        // NullPointerException, and a JSON null makes getAsString throw.
        if(jsonSess!=null && jsonSess.has("session")){
            JsonObject onlySession =jsonSess.get("session").getAsJsonObject();
            token=onlySession.get("token").getAsString();
            refreshToken = onlySession.get("refreshToken").getAsString();
            serverUrl = onlySession.get("serverUrl").getAsString();
            customMode =onlySession.get("customMode").getAsString();
            username = onlySession.get("username").getAsString();
            consentStatus = onlySession.get("consentStatus").getAsString();
        }
    }

    public List<AgencyConsent> getAgencies() {
        return agencies;
    }

    public Session() {
    }

    /**
     * Linear search returning the first agency with a matching id, or null when none matches.
     * setAgencies must have been called first, since the loop cannot run over a null list.
     */
    public AgencyConsent findAgency(int agencyId) {
        for (AgencyConsent agency : agencies) {
            if (agency.getId() == agencyId) {
                return agency;
            }
        }
        return null;
    }

    public String getConsentStatus() {
        return consentStatus;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getServerUrl() {
        return serverUrl;
    }



    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public void setAgencies(List<AgencyConsent> agencies) {
        this.agencies = agencies;
    }

    public void setConsentStatus(String consentStatus) {
        this.consentStatus = consentStatus;
    }

    public void setCustomMode(String mode) {
        this.customMode = mode;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public JsonObject toSessionJson(){
        JsonObject sess  = new JsonObject();

        // addProperty stores a null field as JSON null, which the JsonObject constructor cannot
        // read back for its six keys, so a session saved with any of them null fails to load.
        sess.addProperty("token",this.token);
        sess.addProperty("refreshToken",this.refreshToken);
        sess.addProperty("serverUrl",this.serverUrl);
        sess.addProperty("customMode",this.customMode);
        sess.addProperty("firstName",this.firstName);
        sess.addProperty("middleName",this.middleName);
        sess.addProperty("lastName",this.lastName);
        sess.addProperty("fullName",this.fullName);
        sess.addProperty("username",this.username);
        sess.addProperty("email",this.email);
        sess.addProperty("phone",this.phone);
        sess.addProperty("consentStatus",this.consentStatus);
        // The list is stored as its toString text, not as a JSON array. AgencyConsent does not
        // override toString, so each entry appears as a class name and hash code, and the
        // constructor does not read this key.
        sess.addProperty("agencies",this.agencies!=null?this.agencies.toString():"");

        JsonObject obj = new JsonObject();
        obj.add("session",sess);
        return obj;
    }

    @NonNull
    @Override
    public String toString() {
        return "Session{" +
                "token='" + token + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", firstName='" + firstName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", customMode='" + customMode + '\'' +
                ", consentStatus='" + consentStatus + '\'' +
                ", agencies=" + agencies +
                '}';
    }
}
