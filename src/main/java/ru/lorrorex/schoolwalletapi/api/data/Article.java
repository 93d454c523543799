package ru.lorrorex.schoolwalletapi.api.data;

/**
 * Describes one menu article: id, name, description, price, quantity and sum, with availability
 * stored as the text "Y" or "N".
 */
public class Article {
    private int id;
    private String name;
    private String description;
    private float price;
    private int quantity;
    private String enabled;
    private float articlesum;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Only the exact text "Y" counts as available; null or any other value gives false.
     */
    public boolean isAvailable() {
        return "Y".equals(enabled);
    }

    public void setAvailable(boolean available) {
        // Writes back only "Y" or "N", the same codes isAvailable reads.
        this.enabled = available ? "Y" : "N";
    }

    /**
     * Returns the raw code, which may be null or a value other than "Y" and "N".
     */
    public String getAvail() {
        return enabled;
    }

    public float getArticlesum() {
        return articlesum;
    }
}
