/*
 * Maps a single registration entry, carrying only a regId string, to and from JSON through the
 * google-api-client GenericJson machinery. The overrides narrow set and clone to this type for
 * chaining.
 */
package ru.lorrorex.swaccount.backend.registration.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for RegistrationRecord.
 * <p/>
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the registration.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class RegistrationRecord extends GenericJson {

    /**
     * Serialized under the JSON key regId, and null when the key is absent.
     */
    @Key
    private String regId;

    /**
     * @return value or {@code null} for none
     */
    public String getRegId() {
        return regId;
    }

    /**
     * @param regId regId or {@code null} for none
     */
    public RegistrationRecord setRegId(String regId) {
        this.regId = regId;
        return this;
    }

    @Override
    public RegistrationRecord set(String fieldName, Object value) {
        // Lets keys not declared with @Key be stored while keeping the fluent return type.
        return (RegistrationRecord) super.set(fieldName, value);
    }

    @Override
    public RegistrationRecord clone() {
        return (RegistrationRecord) super.clone();
    }

}
