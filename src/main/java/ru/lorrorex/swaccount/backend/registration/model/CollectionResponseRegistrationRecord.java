/*
 * Maps one page of a JSON collection response: a list of registration records plus an optional
 * token for the next page. Fields tagged with @Key are read and written by the google-api-client
 * JSON layer, and the overrides only narrow the return types of the inherited methods.
 */
package ru.lorrorex.swaccount.backend.registration.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for CollectionResponseRegistrationRecord.
 * <p/>
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the registration.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class CollectionResponseRegistrationRecord extends GenericJson {

    /**
     * Stays null when the JSON has no items key; callers must check for null before iterating.
     */
    @Key
    private List<RegistrationRecord> items;

    /**
     * Null means the response carried no further page token.
     */
    @Key
    private String nextPageToken;

    /**
     * @return value or {@code null} for none
     */
    public List<RegistrationRecord> getItems() {
        return items;
    }

    /**
     * @param items items or {@code null} for none
     */
    public CollectionResponseRegistrationRecord setItems(List<RegistrationRecord> items) {
        // Returns this so setters can be chained.
        this.items = items;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getNextPageToken() {
        return nextPageToken;
    }

    /**
     * @param nextPageToken nextPageToken or {@code null} for none
     */
    public CollectionResponseRegistrationRecord setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }

    @Override
    public CollectionResponseRegistrationRecord set(String fieldName, Object value) {
        // The cast holds because the inherited set returns the same instance.
        return (CollectionResponseRegistrationRecord) super.set(fieldName, value);
    }

    @Override
    public CollectionResponseRegistrationRecord clone() {
        // Narrows the inherited clone to this type so callers need no cast.
        return (CollectionResponseRegistrationRecord) super.clone();
    }

}
