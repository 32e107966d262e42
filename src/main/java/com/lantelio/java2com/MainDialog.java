package com.lantelio.java2com;

// Only what Main needs to compile; issue 5 writes the window.
class MainDialog {

  static void main(String[] args) {
  }
}
