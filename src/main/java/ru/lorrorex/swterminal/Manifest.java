/*
 * Declares the app's C2D_MESSAGE permission string as a constant.
 */
package ru.lorrorex.swterminal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.lorrorex.swterminal.permission.C2D_MESSAGE";
    }
}
