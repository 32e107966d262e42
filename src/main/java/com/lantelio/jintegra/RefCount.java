package com.lantelio.jintegra;

/**
 * A reference count kept in a table, changed in place.
 */
final class RefCount {
    /**
     * Not synchronized, so concurrent changes need a lock held by the caller; subtract may go
     * below zero.
     */
    int count;

    RefCount(int count) {
        this.count = count;
    }

    void add(int delta) {
        count += delta;
    }

    void subtract(int delta) {
        count -= delta;
    }
}
