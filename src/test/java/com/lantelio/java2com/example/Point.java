package com.lantelio.java2com.example;

/** A class that java2com reaches from Shape. */
public class Point {
    public final double x, y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point[] around(Shape s) {
        // Returns Point[] and takes a Shape, so analysis links the two classes both ways.
        return new Point[] {this, s.corner(2)};
    }
}
