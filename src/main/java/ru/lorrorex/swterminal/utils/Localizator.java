/*
 * Turns a server message into user-facing Russian text. Messages mentioning a shift are matched
 * against key phrases in a fixed order, and each match gives a fixed explanation. Anything else,
 * including a shift message that matches none of them, goes to ContextKeeper.localize.
 */
package ru.lorrorex.swterminal.utils;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;

public class Localizator {

    public static String localize(String in) {

        // in must not be null, since contains is called on it straight away.
        if (in.contains("shift")) {
            if (in.contains("different user")) {
                return "Предыдущая (чужая) смена на этом устройстве не закрыта. Необходимо закрыть смену перед тем как продолжить работу.";
            } else if (in.contains("different device")) {
                return "Предыдущая смена пользователя (на другом устройстве) не закрыта. Необходимо закрыть смену перед тем как продолжить работу.";
            } else if (in.contains("outdated")) {
                return "Предыдущая смена пользователя на этом устройстве устарела (возникает, когда смена открыта вчера, до 00:00:00). Необходимо закрыть смену перед тем как продолжить работу.";
            } else if (in.contains("not open")) {
                return "Смена не открыта";
            }
        }
        return ContextKeeper.localize(in);
    }
}
