package com.mivorio.dev455392.app1026522;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes and notification ids that no other caller in this process gets. */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
