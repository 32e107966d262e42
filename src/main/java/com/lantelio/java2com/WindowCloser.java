package com.lantelio.java2com;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes a window when the user closes it: for a dialog, the same as Cancel.
 */
class WindowCloser extends WindowAdapter {

    private Window window;

    WindowCloser(Window window) {
        this.window = window;
    }

    /**
     * Only disposes the window: it neither hides it first nor ends the JVM.
     */
    public void windowClosing(WindowEvent e) {
        window.dispose();
    }
}
