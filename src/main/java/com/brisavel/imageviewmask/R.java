package com.brisavel.imageviewmask;

public final class R {
    private R() {

    }
}
