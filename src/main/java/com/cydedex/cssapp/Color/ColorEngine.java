/*
 * Turns spectral samples into colour values and holds the measurement settings used for them.
 * CalculateXYZ weights a sample with observer curves and GetWhite supplies the matching white
 * point. ColorXYZToLab converts the result to Lab, and CalculateAbsoluteLAB chains these three
 * steps. ColorLabToXYZ inverts the Lab step, and XYZtoRGB_sRGBAdaptedToD50 yields display RGB.
 * Densities come from status filter curves and feed the dot-area formula, while SyncPreference
 * copies stored preferences into Session._config and needs context set first.
 */
package com.cydedex.cssapp.Color;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cydedex.cssapp.Color.ColorEnumerations.CMYKName;
import com.cydedex.cssapp.Color.ColorEnumerations.DeltaEFormula;
import com.cydedex.cssapp.Color.ColorEnumerations.FilterName;
import com.cydedex.cssapp.Color.ColorEnumerations.Illuminant;
import com.cydedex.cssapp.Color.ColorEnumerations.MeasurementCondition;
import com.cydedex.cssapp.Color.ColorEnumerations.Observer;
import com.cydedex.cssapp.Color.ColorEnumerations.Status;
import com.cydedex.cssapp.Session;
import com.cydedex.cssapp.Utility;

public class ColorEngine {

    public static final float CIE_E = 0.008856f;
    /**
     * Slope of the linear branch of the Lab function; at CIE_E, 7.7867 * 0.008856 + 16/116 is
     * about 0.2069, the same as the cube root, so the two branches meet.
     */
    public static final float CIE_K = 7.7867f;

    public static final StandardCurves curves = new StandardCurves();
    public static Context context;
    public Lab test;

    public static Lab ColorXYZToLab(XYZ xyz, XYZ white){
        // Ratios to the white point; a colour equal to white gives 1, 1, 1, so every f is 1 and
        // Lab is 100, 0, 0.
        float xx = xyz.x / white.x;
        float yy = xyz.y / white.y;
        float zz = xyz.z / white.z;
        float fx, fy, fz;

        // 0.008856 = 216 / 24389
        fx = xx > CIE_E ? (float)Math.pow(xx, 1/3.0f) : CIE_K * xx + 16f / 116f;
        fy = yy > CIE_E ? (float)Math.pow(yy, 1/3.0f) : CIE_K * yy + 16f / 116f;
        fz = zz > CIE_E ? (float)Math.pow(zz, 1/3.0f) : CIE_K * zz + 16f / 116f;

        float L,a,b;
        L = 116f * fy - 16f;
        a = 500f * (fx - fy);
        b = 200f * (fy - fz);

        return new Lab(L, a, b);
    }

    public static XYZ ColorLabToXYZ(Lab lab, XYZ white){
        // 0.008856 = 216 / 24389
        double fx, fz, xr, yr, zr, fyTemp;
        fyTemp = ( lab.l + 16.0f ) / 116.0f;
        fx = lab.a / 500.0f + fyTemp;
        fz = fyTemp - lab.b / 200.0f;
        double pow_x = Math.pow(fx, 3.0d);
        double pow_z = Math.pow(fz, 3.0d);
        xr = pow_x > CIE_E ? pow_x : ( fx - 16.0d / 116.0d ) / CIE_K;
        // 116 * CIE_K * CIE_E is about 8.0, the L at which the cube and linear branches for Y
        // meet.
        yr = lab.l > 116f * CIE_K * CIE_E ? Math.pow( ( lab.l + 16.0f ) / 116.0f, 3.0d ) : lab.l / ( 116f * CIE_K ) ;
        zr = pow_z > CIE_E ? pow_z : ( fz - 16.0d / 116.0d ) / CIE_K;

        XYZ xyzResult = new XYZ(0,0,0);
        xyzResult.x = (float)(xr * white.x);
        xyzResult.y = (float)(yr * white.y);
        xyzResult.z = (float)(zr * white.z);
        return xyzResult;
    }

    public static RGB XYZtoRGB_sRGBAdaptedToD50(XYZ xyz){

        float computedR, computedG, computedB;

        // Linear-light sRGB from D50-based XYZ; dividing by 100 moves XYZ from the 0 to 100 scale
        // to 0 to 1.
        computedR = ((xyz.x * 3.1338561f) + (xyz.y * -1.6168667f) + (xyz.z * -0.4906146f)) / 100f;
        computedG = ((xyz.x * -0.9787684f) + (xyz.y * 1.9161415f) + (xyz.z * 0.0334540f)) / 100f;
        computedB = ((xyz.x * 0.0719453f) + (xyz.y * -0.2289914f) + (xyz.z * 1.4052427f)) / 100f;

        float[] temp = new float[]{computedR,computedG,computedB};

        for (int i = 0; i < 3; i++) {
            // sRGB companding uses a straight 12.92 slope near black and the 1/2.4 power curve
            // above 0.0031308.
            if (temp[i] <= 0.0031308) {
                temp[i] = 12.92f * temp[i];
                }
            else {
                temp[i] = (float)Math.pow(temp[i], (1/2.4f)) * 1.055f
                        - 0.055f;
            }
        }

        for (int i = 0; i < 3; i++) {
            // Values above 1 are capped before scaling to the 0 to 255 range.
            if (temp[i] > 1) {
                temp[i] = 1f;
            }
        }

        return new RGB(temp[0]*255, temp[1]*255, temp[2]*255);
    }

    public static float ColorDeltaE1976(Lab lab1, Lab lab2){
        float dL, da, db;
        dL = lab2.l - lab1.l;
        da = lab2.a - lab1.a;
        db = lab2.b - lab1.b;
        // Straight-line distance in Lab; for Lab 50, 0, 0 against 53, 4, 0 the result is 5.
        return (float)Math.sqrt(dL*dL + da*da + db*db);
    }

    // returns CIE colorimetric X, Y and Z values for the sample under the configured illuminant and observer
    public static XYZ CalculateXYZ(Spectral sample, MeasurementConfig config)
    {
        XYZ result = new XYZ(0, 0, 0);
        Spectral xCurve = StandardCurves.GetColorimetricCurve(config.illuminant, config.observer, ColorEnumerations.XYZ.X, 400, 700);
        Spectral yCurve = StandardCurves.GetColorimetricCurve(config.illuminant, config.observer, ColorEnumerations.XYZ.Y, 400, 700);
        Spectral zCurve = StandardCurves.GetColorimetricCurve(config.illuminant, config.observer, ColorEnumerations.XYZ.Z, 400, 700);
        float sum = 0;

        // Sums products from index 0 through the sample's end wavelength, assuming the curves
        // fetched for 400 to 700 share the sample's indexing.
        for (int i = 0; i <= Spectral.SpectralToIndex(sample, sample.SPEC_END); i++)
        {
            result.x += sample.data[i] * xCurve.data[i];
            result.y += sample.data[i] * yCurve.data[i];
            result.z += sample.data[i] * zCurve.data[i];
            sum += yCurve.data[i];
        }
        // Scaling by 100 over the sum of the Y curve makes a sample of all 1s give Y = 100.
        float norm = 100f / sum;
        result.x *= norm;
        result.y *= norm;
        result.z *= norm;

        return result;

    }

    /**
     * Y is 100 for each listed pair; any other illuminant and observer pair gives null, and
     * ColorXYZToLab then throws a NullPointerException reading white.x.
     */
    public static XYZ GetWhite(Illuminant illuminant, Observer observer){

        if(illuminant == Illuminant.D50 && observer == Observer.TWODEGREE){
            return new XYZ(96.422f,100f,82.521f);
        }
        else if(illuminant == Illuminant.D50 && observer == Observer.TENDEGREE){
            return new XYZ(96.720f,100f,81.427f);
        }
        else if(illuminant == Illuminant.D65 && observer == Observer.TWODEGREE){
            return new XYZ(95.047f,100f,108.883f);
        }
        else if(illuminant == Illuminant.D65 && observer == Observer.TENDEGREE){
            return new XYZ(94.811f,100f,107.304f);
        }
        return null;
    }

    public static Lab CalculateAbsoluteLAB(Spectral sample, MeasurementConfig config){
        XYZ white = GetWhite(config.illuminant, config.observer);
        XYZ sampleXYZ = CalculateXYZ(sample, config);
        return ColorXYZToLab(sampleXYZ, white);
    }

    public static void SyncPreference() {

        // Each block below reads one key with a default; a stored value not listed leaves the
        // current setting in Session._config unchanged.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Measurement Condition
        switch(pref.getString("measurementCondition", "M1"))
        {
            case "M0":
                Session._config.measurementCondition = MeasurementCondition.M0;
                break;
            case "M1":
                Session._config.measurementCondition = MeasurementCondition.M1;
                break;
            case "M2":
                Session._config.measurementCondition = MeasurementCondition.M2;
                break;
            default:
                break;
        }

        // Illuminant
        switch(pref.getString("illuminant", "D50"))
        {
            case "D50":
                Session._config.illuminant = Illuminant.D50;
                break;
            case "D65":
                Session._config.illuminant = Illuminant.D65;
                break;
            default:
                break;
        }

        // Standard Observer
        switch(pref.getString("standardObserver", "2Degree"))
        {
            case "2Degree":
                Session._config.observer = Observer.TWODEGREE;
                break;
            case "10Degree":
                Session._config.observer = Observer.TENDEGREE;
                break;
            default:
                break;
        }

        // Status
        switch(pref.getString("status", "T"))
        {
            case "T":
                Session._config.status = Status.T;
                break;
            case "E":
                Session._config.status = Status.E;
                break;
            default:
                break;
        }

        // Delta E formula
        switch(pref.getString("deltaEFormula","2000"))
        {
            case "76":
                Session._config.deltaEFormula = DeltaEFormula.ΔE76;
                break;
            case "94":
                Session._config.deltaEFormula = DeltaEFormula.ΔE94;
                break;
            case "2000":
                Session._config.deltaEFormula = DeltaEFormula.ΔE2000;
                break;
            case "CMC11":
                Session._config.deltaEFormula = DeltaEFormula.ΔECMC11;
                break;
            case "CMC21":
                Session._config.deltaEFormula = DeltaEFormula.ΔECMC21;
                break;
            default:
                break;
        }

    }

    public static Densities CalculateAllAbsoluteDensities(Spectral sample, MeasurementConfig config)
    {
        Densities result = new Densities(0, 0, 0, 0);
        CMYKName[] cmyk = CMYKName.values();
        // Covers the first four CMYKName constants, storing each density under its own name in
        // result.
        for (int i = 0; i <= 3; i++)
        {
            result.SetValueByCMYK(cmyk[i], CalculateDensity(sample, cmyk[i], config.status));
        }
        return result;
    }

    public static float CalculateDensity(Spectral sample, CMYKName cmykName, Status status)
    {
        FilterName filterName;
        // Each ink is read through its complementary filter: cyan through red, magenta through
        // green and yellow through blue, while key and anything else use the visual filter.
        switch (cmykName)
        {
            case Cyan:
                filterName = FilterName.Red;
                break;
            case Magenta:
                filterName = FilterName.Green;
                break;
            case Yellow:
                filterName = FilterName.Blue;
                break;
            case Key:
                filterName = FilterName.Visual;
                break;
            default:
                filterName = FilterName.Visual;
                break;
        }

        Spectral filter = StandardCurves.GetStatusCurve(status, filterName, 400, 700);
        float weightedSum = Utility.SumProduct_Of_Spectral(sample, filter);
        float sumOfFilter = Utility.Sum_Of_Spectral(filter);



        // Transmission is the filter-weighted mean of the sample; a filter summing to zero or less
        // gives 1e9 and so a density of -9.
        float transmission = sumOfFilter > 0 ? weightedSum / sumOfFilter : 1e9f;

        // Density is -log10 of transmission, so 0.1 gives 1.0 and 0.01 gives 2.0.
        return (float) -Math.log10(transmission);
    }

    public static float CalculateDotArea(Densities paper, Densities solid, Densities tint)
    {
        // Find the ink that is used in the solid
        CMYKName name = solid.majorChannel;
        // Murray-Davies dot area in percent on the solid's main channel; for paper 0.1, solid 1.6
        // and tint 0.4 it is (1 - 10^-0.3) / (1 - 10^-1.5) * 100, about 51.5, and a solid density
        // equal to paper makes the divisor 0.
        return (float)((1 - Math.pow(10, paper.GetValueByCMYK(name) - tint.GetValueByCMYK(name))) / (1 - Math.pow(10, paper.GetValueByCMYK(name) - solid.GetValueByCMYK(name))) * 100);
    }


}
