/*
 * Holds four float densities and keeps majorChannel pointing at the channel whose value was last
 * found to be the largest. Each setter stores its value and then compares it with MajorDensity(),
 * the current major channel's value. The comparison uses strict "greater than", so the earlier
 * channel wins a tie. Only the new value is checked, so lowering the major channel's value leaves
 * majorChannel where it is.
 */
package com.cydedex.cssapp.Color;

public class Densities {
    private float c;
    private float m;
    private float v;
    private float y;

    /**
     * The field initializer sets majorChannel to Key before this body runs, and v is still 0 then.
     * For example (1.2, 0.8, 1.5, 0.3): setC moves the major channel to Cyan because 1.2 > 0. setM
     * keeps it because 0.8 < 1.2. setY moves it to Yellow because 1.5 > 1.2. setV keeps it,
     * leaving Yellow.
     */
    public Densities(float c, float m, float y, float v) {
        setC(c);
        setM(m);
        setY(y);
        setV(v);
    }

    public float getC() {
        return c;
    }

    public void setC(float c) {
        this.c = c;
        if (c > MajorDensity())
            majorChannel = ColorEnumerations.CMYKName.Cyan;
    }

    public float getM() {
        return m;
    }

    public void setM(float m) {
        this.m = m;
        if (m > MajorDensity())
            majorChannel = ColorEnumerations.CMYKName.Magenta;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
        if (y > MajorDensity())
            majorChannel = ColorEnumerations.CMYKName.Yellow;
    }

    public float getV() {
        return v;
    }

    public void setV(float v) {
        this.v = v;
        if (v > MajorDensity())
            majorChannel = ColorEnumerations.CMYKName.Key;
    }

    public float GetValueByCMYK(ColorEnumerations.CMYKName cMYKName) {
        float value;
        switch (cMYKName) {
            case Cyan:
                value = getC();
                break;
            case Magenta:
                value = getM();
                break;
            case Key:
                value = getV();
                break;
            case Yellow:
                value = getY();
                break;
            // Spectral reaches this default branch and reads v, the same field as Key.
            default:
                value = getV();
                break;
        }
        return value;
    }

    public void SetValueByCMYK(ColorEnumerations.CMYKName cMYKName, float value) {
        switch (cMYKName) {
            case Cyan:
                setC(value);
                break;
            case Magenta:
                setM(value);
                break;
            case Key:
                setV(value);
                break;
            case Yellow:
                setY(value);
                break;
            // Spectral writes v here, and the Key check in setV still applies.
            default:
                setV(value);
                break;
        }
    }

    public float MajorDensity() {
        return GetValueByCMYK(majorChannel);
    }

    public ColorEnumerations.CMYKName majorChannel = ColorEnumerations.CMYKName.Key;
}
