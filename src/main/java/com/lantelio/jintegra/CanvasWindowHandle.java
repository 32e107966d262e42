package com.lantelio.jintegra;

import java.awt.Canvas;


class CanvasWindowHandle
        implements WindowsHandleGettable {
    CanvasWindowHandle() {
    }

    // STAND-IN: the window handle was read from the JDK 1.1 drawing surface
    // (sun.awt.DrawingSurface, Component.getPeer), gone from JDK 9 on, for the
    // native library, which this build does not have: there is no handle (0).
    public long getHandleForCanvas(Canvas canvas) {
        return handle;
    }

    // XOR-decodes an obfuscated string literal
    private static String decrypt(String s) {
        char ac[] = s.toCharArray();
        int len = ac.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 51;
                    break;
            }
            ac[i] = (char) (ac[i] ^ key);
        }
        return new String(ac);
    }

    private long handle;
}
