package ru.lorrorex.schoolwalletapi.api.data;

/**
 * Holds one photo string, which PhotoActivity decodes into a bitmap.
 */
public class Avatar {
    // Base64-encoded image
    private String photo;

    public String getPhoto() {
        return photo;
    }
}
