package com.lantelio.jintegra;

/**
 * Told when an object is no longer referenced.
 */
interface Unreferenced {
    /**
     * Called with the object that has lost its last reference.
     */
    void objectUnreferenced(Object object);
}
