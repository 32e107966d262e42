package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes to analyse: through a class loader over the class-loader
 * path of the settings, once one is made, else through the default loader.
 */
class GenNetClassLoader {

  /** Always 0: the windows test it where they branch. */
  static int controlFlag = 0;

  private static ClassLoader loader = GenNetClassLoader.class.getClassLoader();

  /** Loads a class by name, without initialising it. */
  static Class getClassForName(String className) throws ClassNotFoundException {
    // false: static initialisers do not run here; ClassWrapper's reading of constants runs them
    // later.
    return Class.forName(className, false, loader);
  }

  /** Makes the class loader over the given directories and archives. */
  static void createClassLoader(String[] path) throws MalformedURLException {
    URL[] urls = new URL[path.length];
    for (int i = 0; i < path.length; i++) {
      // Relative entries resolve against the working directory.
      urls[i] = new File(path[i]).toURI().toURL();
    }
    // The parent is this tool's own loader, which is asked first. A later call replaces the
    // loader, and classes already loaded keep the old one.
    loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
  }
}
