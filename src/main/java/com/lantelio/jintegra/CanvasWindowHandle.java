package com.lantelio.jintegra;

import java.awt.Canvas;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

class CanvasWindowHandle
        implements WindowsHandleGettable {
    CanvasWindowHandle() {
    }

    public long getHandleForCanvas(Canvas canvas) {
        DrawingSurface drawingsurface = (DrawingSurface) canvas.getPeer();
        DrawingSurfaceInfo drawingsurfaceinfo = drawingsurface.getDrawingSurfaceInfo();
        if(drawingsurfaceinfo == null)
            throw new RuntimeException(Messages.FAILED_TO_GET_DRAWING_SURFACE_INFO);
        if(Dispatch.isNativeAvailable(true)) {
            try {
                drawingsurfaceinfo.lock();
                if(System.getProperty(decrypt("")).equals(decrypt("")) || System.getProperty(decrypt("")).equals(decrypt(""))) {
                    Class class1 = drawingsurfaceinfo.getSurface().getClass();
                    Class aclass[] = new Class[0];
                    handle = ((Integer)class1.getMethod(decrypt(""), aclass).invoke(drawingsurfaceinfo.getSurface(), null)).longValue();
                    if(Dispatch.flowFlag) {
                        Class class2 = drawingsurfaceinfo.getSurface().getClass();
                        Class aclass1[] = new Class[0];
                        handle = ((Integer)class2.getMethod(decrypt(""), aclass1).invoke(drawingsurfaceinfo.getSurface(), null)).longValue();
                    }
                } else {
                    Class class3 = drawingsurfaceinfo.getSurface().getClass();
                    Class aclass2[] = new Class[0];
                    handle = ((Integer)class3.getMethod(decrypt(""), aclass2).invoke(drawingsurfaceinfo.getSurface(), null)).longValue();
                }
            }
            catch(Throwable throwable) {
                drawingsurfaceinfo.unlock();
                return handle;
            }
            drawingsurfaceinfo.unlock();
        }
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
