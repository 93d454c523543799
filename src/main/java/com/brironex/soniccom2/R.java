package com.brironex.soniccom2;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131624027;

        private string() {
        }
    }
}
