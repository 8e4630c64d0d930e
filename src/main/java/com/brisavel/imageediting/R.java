package com.brisavel.imageediting;

public final class R {
    private R() {

    }

    public static final class drawable {
        public static final int outpainting = 2131165525;
        public static final int removebg_mask = 2131165529;

        private drawable() {
        }
    }
}
