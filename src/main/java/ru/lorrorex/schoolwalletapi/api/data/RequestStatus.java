package ru.lorrorex.schoolwalletapi.api.data;

/**
 * Holds a server status reply: a status text, an order id and a nested message whose description
 * carries the server's text. PushCreator hands it to onSuccess once a token is registered.
 */
public class RequestStatus {
    private String status;
    private int orderid;
    private Message message;

    public String getStatus() {
        return status;
    }

    public int getOrderid() {
        return orderid;
    }

    public Message getMessage() {
        return message;
    }

    public static class Message {
        private String description;

        public String getDescription() {
            return description;
        }
    }
}
