package com.brisavel.rsfilterslib;

public final class R {
    private R() {}

}
