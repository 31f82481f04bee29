/*
 * Holds an XYZ colour as three public, mutable float components.
 */
package com.cydedex.cssapp.Color;

public class XYZ {
    public float x;
    public float y;
    public float z;

    public XYZ(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
