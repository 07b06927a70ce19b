package com.draberen.appbaselayer;

public final class R {

    private R() {
    }
}
