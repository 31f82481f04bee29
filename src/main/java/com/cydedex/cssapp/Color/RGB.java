/*
 * Holds a red, green and blue colour as three public, mutable floats.
 */
package com.cydedex.cssapp.Color;

public class RGB {
    public float r;
    public float g;
    public float b;

    public RGB(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
