/*
 * Holds CIELAB l, a and b values and offers a text form and a conversion to an Android colour int.
 */
package com.cydedex.cssapp.Color;

import android.graphics.Color;

public class Lab {
    public float l;
    public float a;
    public float b;

    public Lab(float L, float A, float B) {
        l = L;
        a = A;
        b = B;
    }

    public String toString(int decimalAccuracy) {

        // With decimalAccuracy 2 this builds "%.2f", giving for example "50.00   10.00   -5.00".
        String floatPlace = "%." + Integer.toString(decimalAccuracy) + "f";

        return String.format(floatPlace + "   " + floatPlace + "   " + floatPlace, l, a, b);
    }

    public int ToColor() {
        // Converts through XYZ relative to the D50, 2° white, then to sRGB adapted to D50.
        RGB rgb = ColorEngine.XYZtoRGB_sRGBAdaptedToD50(ColorEngine.ColorLabToXYZ(this, ColorEngine.GetWhite(ColorEnumerations.Illuminant.D50, ColorEnumerations.Observer.TWODEGREE)));
        // Casting truncates each component, and negative results are raised to 0.
        return Color.rgb(Math.max((int)rgb.r,0), Math.max((int)rgb.g,0), Math.max((int)rgb.b,0));
    }
}
