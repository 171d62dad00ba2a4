package com.bravario.foreground;

public final class R {
    private R() {}
}
