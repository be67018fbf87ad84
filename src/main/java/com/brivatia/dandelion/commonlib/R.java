package com.brivatia.dandelion.commonlib;

public final class R {
    private R() {
    }
}
