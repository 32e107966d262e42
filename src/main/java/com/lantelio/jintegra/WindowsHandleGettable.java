package com.lantelio.jintegra;

import java.awt.Canvas;

/**
 * Gives the native window handle of an AWT Canvas.
 */
interface WindowsHandleGettable {
  /**
   * Returns the native window handle of canvas, widened to a long.
   */
  long getHandleForCanvas(Canvas canvas);
}
