package com.ralnebex.imagezoom;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int unzoomable = 2131428002;
        public static final int zoomable = 2131428057;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 2132017199;

        private string() {
        }
    }
}
