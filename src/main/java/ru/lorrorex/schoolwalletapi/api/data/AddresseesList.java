/*
 * Holds the list of addressees for a message, each with an id, a name and a checked flag that is
 * the only mutable field; PushActivity sends to the ids whose flag is set.
 */
package ru.lorrorex.schoolwalletapi.api.data;

import java.util.List;

public class AddresseesList {
    private List<Addressee> list;

    public List<Addressee> getList() {
        return list;
    }

    public static class Addressee {
        private String id;
        private String name;
        private boolean checked;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
