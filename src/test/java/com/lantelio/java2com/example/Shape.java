package com.lantelio.java2com.example;

/** A class for java2com to analyse; it references Point, which the analysis then reaches. */
public class Shape {
    public static final int CORNERS = 4;
    public String name = "square";
    public double side = 1;

    public double area() {
        return side * side;
    }

    public Point corner(int i) {
        // Corners 0 to 3 give (0,0), (side,0), (side,side) and (0,side).
        return new Point(i % 3 == 0 ? 0 : side, i < 2 ? 0 : side);
    }
}
