/*
 * Pairs a float array with a start, end and step that describe its sampling grid.
 */
package com.cydedex.cssapp.Color;

public class Spectral {

    public int SPEC_START = 400;
    public int SPEC_END = 700;
    public int SPEC_STEP = 10;
    public float[] data;

    public Spectral(float[] values, int start, int end, int step) {
        data = values;
        SPEC_START = start;
        SPEC_END = end;
        SPEC_STEP = step;
    }

    public static int SpectralToIndex(Spectral spectral, int value) {
        // Integer division truncates, so with a start of 400 and a step of 10, both 430 and 435
        // give index 3.
        return (value - spectral.SPEC_START) / spectral.SPEC_STEP;
    }
}
