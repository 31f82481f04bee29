/*
 * Supplies fixed spectral weighting tables and trims them to a caller's wavelength range. The
 * tables are sampled every 10 nm from 340 to 780 nm and cover colorimetric X, Y and Z for
 * illuminants D50 and D65 with 2 and 10 degree observers, plus Status T, Status E and visual
 * density filters. Constructing an instance registers its table arrays in a static Hashtable keyed
 * by concatenated enum names. The static getters build a key, pass the table to MatchWaveLength,
 * which folds entries outside the range into the first and last output bins, and the public
 * getters wrap the result in a Spectral with a 10 nm step. The dictionary is filled only by the
 * constructor, so a StandardCurves must be created before any static getter runs; otherwise the
 * lookup returns null and trimming throws NullPointerException.
 */
package com.cydedex.cssapp.Color;

import com.cydedex.cssapp.Color.ColorEnumerations.FilterName;
import com.cydedex.cssapp.Color.ColorEnumerations.Illuminant;
import com.cydedex.cssapp.Color.ColorEnumerations.Observer;
import com.cydedex.cssapp.Color.ColorEnumerations.Status;
import com.cydedex.cssapp.Color.ColorEnumerations.XYZ;

import java.util.Hashtable;

/**
 * Every table holds 45 entries, which is (780 - 340) / 10 + 1, and index i stands for 340 + 10i
 * nm. The tables are instance fields, but their references go into the shared static dictionary,
 * so edits to an instance's public arrays show up in later lookups. The CheckSum arrays are never
 * registered, so the getters cannot reach them. As a worked check, the middle D50_2Degree_CheckSum
 * value 99.997 equals the sum of the D50_2Degree_Y entries. StatusT_R holds the same values as
 * StatusE_R.
 */
public class StandardCurves
{
    /**
     * These three constants define the grid shared by every table and every trimmed curve.
     * MatchWaveLength turns a wavelength into a table index by subtracting DefaultStart and
     * dividing by DefaultStep.
     */
    private static final int DefaultStart = 340;
    private static final int DefaultEnd = 780;
    private static final int DefaultStep = 10;

    /**
     * This map is static and shared by all instances. Keys are enum name() strings joined with no
     * separator, for example "D65" + "TENDEGREE" + "Z". Hashtable.put replaces the value for an
     * existing key, so each new instance swaps its own arrays in under all twenty keys.
     */
    private static Hashtable<String, float[]> curvesDictionary = new Hashtable<String, float[]>();

    /// <summary>
    /// Illuminant D50 Observer 2 degree X
    /// </summary>
    public float[] D50_2Degree_X =
    new float[]{
            0f, 0f, 0f, 0.001f, 0.003f, 0.012f, 0.06f, 0.234f, 0.775f, 1.61f, 2.453f,
            2.777f, 2.5f, 1.717f, 0.861f, 0.283f, 0.04f, 0.088f, 0.593f, 1.59f, 2.799f,
            4.207f, 5.657f, 7.132f, 8.54f, 9.255f, 9.835f, 9.469f, 8.009f, 5.926f, 4.171f,
            2.609f, 1.541f, 0.855f, 0.434f, 0.194f, 0.097f, 0.05f, 0.022f, 0.012f, 0.006f,
            0.002f, 0.001f, 0.001f, 0f
    };

    /// <summary>
    /// Illuminant D50 Observer 2 degree  Y
    /// </summary>
    public float[] D50_2Degree_Y =
            new float[]{
                    0f, 0f, 0f, 0f, 0f, 0f, 0.002f, 0.006f, 0.023f, 0.066f, 0.162f,
                    0.313f, 0.514f, 0.798f, 1.239f, 1.839f, 2.948f, 4.632f, 6.587f, 8.308f, 9.197f,
                    9.65f, 9.471f, 8.902f, 8.112f, 6.829f, 5.838f, 4.753f, 3.573f, 2.443f, 1.629f,
                    0.984f, 0.57f, 0.313f, 0.158f, 0.07f, 0.035f, 0.018f, 0.008f, 0.004f, 0.002f,
                    0.001f, 0f, 0f, 0f
            };

    /// <summary>
    /// Illuminant D50 Observer 2 degree  Z
    /// </summary>
    public float[] D50_2Degree_Z =
            new float[]{
                    0f, 0f, 0.001f, 0.005f, 0.013f, 0.057f, 0.285f, 1.113f, 3.723f, 7.862f, 12.309f,
                    14.647f, 14.346f, 11.299f, 7.309f, 4.128f, 2.466f, 1.447f, 0.736f, 0.401f, 0.196f,
                    0.085f, 0.037f, 0.02f, 0.015f, 0.01f, 0.007f, 0.004f, 0.002f, 0.001f, 0f,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 0f
            };

    /// <summary>
    /// Illuminant D50 Observer 2 degree  CheckSum
    /// </summary>
    public float[] D50_2Degree_CheckSum =
            new float[]{
                    96.421f,
                    99.997f,
                    82.524f
            };

    /// <summary>
    /// Illuminant D50 Observer 10 degree X
    /// </summary>
    public float[] D50_10Degree_X =
        new float[]{
            0f, 0f, 0f, 0f, 0f, 0.004f, 0.083f, 0.427f, 1.049f, 1.668f, 2.487f,
            2.814f, 2.404f, 1.565f, 0.671f, 0.135f, 0.035f, 0.317f, 1.01f, 2.098f, 3.341f,
            4.745f, 6.183f, 7.56f, 8.733f, 9.273f, 9.586f, 8.959f, 7.419f, 5.471f, 3.721f,
            2.268f, 1.316f, 0.728f, 0.354f, 0.155f, 0.076f, 0.036f, 0.015f, 0.008f, 0.004f,
            0.002f, 0.001f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D50 Observer 10 degree Y
    /// </summary>
    public float[] D50_10Degree_Y =
        new float[]{
            0f, 0f, 0f, 0f, 0f, 0f, 0.009f, 0.044f, 0.11f, 0.204f, 0.403f,
            0.677f, 1.012f, 1.49f, 2.108f, 2.779f, 3.85f, 5.143f, 6.513f, 7.791f, 8.525f,
            8.877f, 8.742f, 8.222f, 7.485f, 6.449f, 5.613f, 4.592f, 3.452f, 2.392f, 1.55f,
            0.91f, 0.519f, 0.285f, 0.138f, 0.06f, 0.029f, 0.014f, 0.006f, 0.003f, 0.002f,
            0.001f, 0f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D50 Observer 10 degree Z
    /// </summary>
    public float[] D50_10Degree_Z =
        new float[]{
            0f, 0f, 0f, 0f, -0.002f, 0.017f, 0.371f, 1.966f, 4.989f, 8.231f, 12.758f,
            15.129f, 13.886f, 10.528f, 6.442f, 3.392f, 1.824f, 0.96f, 0.513f, 0.269f, 0.12f,
            0.035f, 0.001f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D50 Observer 10 degree  CheckSum
    /// </summary>
    public float[] D50_10Degree_CheckSum =
        new float[]{
            96.72f,
            100.001f,
            81.427f
        };

    /// <summary>
    /// Illuminant D65 Observer 2 degree  X
    /// </summary>
    public float[] D65_2Degree_X =
        new float[]{
            0f, 0f, 0f, 0.002f, 0.006f, 0.022f, 0.101f, 0.376f, 1.2f, 2.396f, 3.418f,
            3.699f, 3.227f, 2.149f, 1.042f, 0.333f, 0.045f, 0.098f, 0.637f, 1.667f, 2.884f,
            4.25f, 5.626f, 6.988f, 8.214f, 8.73f, 9.015f, 8.492f, 7.05f, 5.124f, 3.516f,
            2.167f, 1.252f, 0.678f, 0.341f, 0.153f, 0.076f, 0.04f, 0.018f, 0.009f, 0.005f,
            0.002f, 0.001f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D65 Observer 2 degree  Y
    /// </summary>
    public float[] D65_2Degree_Y =
        new float[]{
            0f, 0f, 0f, 0f, 0f, 0.001f, 0.003f, 0.01f, 0.035f, 0.098f, 0.226f,
            0.417f, 0.664f, 0.998f, 1.501f, 2.164f, 3.352f, 5.129f, 7.076f, 8.708f, 9.474f,
            9.752f, 9.419f, 8.722f, 7.802f, 6.442f, 5.351f, 4.263f, 3.145f, 2.113f, 1.373f,
            0.818f, 0.463f, 0.248f, 0.124f, 0.055f, 0.027f, 0.014f, 0.006f, 0.003f, 0.002f,
            0.001f, 0f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D65 Observer 2 degree  Z
    /// </summary>
    public float[] D65_2Degree_Z =
        new float[]{
            0f, 0f, 0.001f, 0.01f, 0.026f, 0.104f, 0.477f, 1.788f, 5.765f, 11.698f, 17.15f,
            19.506f, 18.52f, 14.137f, 8.85f, 4.856f, 2.802f, 1.602f, 0.791f, 0.42f, 0.202f,
            0.086f, 0.037f, 0.019f, 0.014f, 0.01f, 0.007f, 0.003f, 0.001f, 0f, 0f,
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D65 Observer 10 degree  X
    /// </summary>
    public float[] D65_10Degree_X =
        new float[]{
            0f, 0f, 0f, 0f, 0f, 0.008f, 0.137f, 0.676f, 1.603f, 2.451f, 3.418f,
            3.699f, 3.064f, 1.933f, 0.802f, 0.156f, 0.039f, 0.347f, 1.07f, 2.17f, 3.397f,
            4.732f, 6.07f, 7.311f, 8.291f, 8.634f, 8.672f, 7.93f, 6.446f, 4.669f, 3.095f,
            1.859f, 1.056f, 0.57f, 0.274f, 0.121f, 0.058f, 0.028f, 0.012f, 0.006f, 0.003f,
            0.001f, 0.001f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D65 Observer 10 degree  Y
    /// </summary>
    public float[] D65_10Degree_Y =
        new float[]{
            0f, 0f, 0f, 0f, 0f, 0.001f, 0.014f, 0.069f, 0.168f, 0.3f, 0.554f,
            0.89f, 1.29f, 1.838f, 2.52f, 3.226f, 4.32f, 5.621f, 6.907f, 8.059f, 8.668f,
            8.855f, 8.581f, 7.951f, 7.106f, 6.004f, 5.079f, 4.065f, 2.999f, 2.042f, 1.29f,
            0.746f, 0.417f, 0.223f, 0.107f, 0.047f, 0.023f, 0.011f, 0.005f, 0.002f, 0.001f,
            0.001f, 0f, 0f, 0f
        };

    /// <summary>
    /// Illuminant D65 Observer 10 degree  Z
    /// </summary>
    public float[] D65_10Degree_Z = new float[]
    {
        0f, 0f, 0f, 0f, -0.002f, 0.033f, 0.612f, 3.11f, 7.627f, 12.095f, 17.537f,
        19.888f, 17.695f, 13.0f, 7.699f, 3.938f, 2.046f, 1.049f, 0.544f, 0.278f, 0.122f,
        0.035f, 0.001f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    };

    /// <summary>
    /// Density R
    /// </summary>
    public  float[] StatusT_R =
    (new float[]{
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.0001f,
        0.0004f, 0.0027f, -0.0419f, -0.3728f, 11.4921f, 30.713f, 27.2826f, 17.3613f, 8.0369f, 3.1981f,
        1.5211f, 0.4947f, 0.1529f, 0.0911f, 0.0479f, 0.016f, 0.0031f, 0.0005f, 0.0001f, 0f,
        0f, 0f, 0f, 0f
    });

    /// <summary>
    /// Density G
    /// </summary>
    public float[] StatusT_G = new float[]
    {
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, -0.0013f, -0.0096f, 0.1727f, 0.964f, 5.4663f, 12.8804f, 17.5926f, 18.9941f, 16.7862f,
        12.5972f, 8.0105f, 4.2078f, 1.7152f, 0.4815f, 0.1252f, 0.0163f, 0.0009f, 0.0001f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    };

    /// <summary>
    /// Density B
    /// </summary>
    public float[] StatusT_B = new float[]
    {
        0.0003f, 0.0014f, 0.0028f, 0.0125f, 0.0385f, 0.21f, 0.8323f, 2.4537f, 5.5297f, 8.5297f, 11.4476f,
        13.2614f, 14.0388f, 13.6479f, 11.9318f, 9.1433f, 5.602f, 2.5683f, 0.7408f, 0.0055f, 0.0001f,
        0.0013f, 0.0003f, 0.0001f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    };

    /// <summary>
    /// Density R
    /// </summary>
    public float[] StatusE_R = new float[]
    {
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.0001f,
        0.0004f, 0.0027f, -0.0419f, -0.3728f, 11.4921f, 30.713f, 27.2826f, 17.3613f, 8.0369f, 3.1981f,
        1.5211f, 0.4947f, 0.1529f, 0.0911f, 0.0479f, 0.016f, 0.0031f, 0.0005f, 0.0001f, 0f,
        0f, 0f, 0f, 0f
    };

    /// <summary>
    /// Density G
    /// </summary>
    public float[] StatusE_G = new float[]
    {
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, -0.0013f, -0.0095f, 0.1724f, 0.964f, 5.4663f, 12.8802f, 17.5928f, 18.9941f, 16.7862f,
        12.5972f, 8.0105f, 4.2078f, 1.7152f, 0.4815f, 0.1252f, 0.0163f, 0.0009f, 0.0001f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    };

    /// <summary>
    /// Density B
    /// </summary>
    public float[] StatusE_B = new float[]
    {
        0f, 0f, -0.0003f, -0.0028f, 0.0388f, 0.5362f, 2.4215f, 5.837f, 11.1997f, 15.7929f, 18.7024f,
        17.4636f, 14.3432f, 8.8859f, 3.5169f, 1.1061f, 0.1589f, -0.0013f, 0.0008f, 0.0004f, 0.0001f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f
    };

    /// <summary>
    /// Density CheckSum
    /// </summary>
    public float[] StatusE_CheckSum = new float[]
   {
        99.9999f,
        99.9999f,
        100f
   };

    /// <summary>
    /// Density for visual filter
    /// </summary>
    private float[] Visual = new float[]
   {
        0f, 0f, 0f, 0.0001f, 0.0002f, 0.0004f, 0.0009f, 0.0019f, 0.0078f, 0.0265f, 0.061f,
        0.1165f, 0.2091f, 0.3618f, 0.6195f, 1.0386f, 1.7923f, 3.0873f, 4.7537f, 6.3209f, 7.5982f,
        8.569f, 9.2196f, 9.4564f, 9.2194f, 8.5471f, 7.5447f, 6.3584f, 5.0773f, 3.7164f, 2.5589f,
        1.6395f, 0.9723f, 0.5336f, 0.2898f, 0.1466f, 0.0748f, 0.0395f, 0.0204f, 0.0103f, 0.0051f,
        0.0025f, 0.0015f, 0.0004f, 0f
   };


    /**
     * Construction is the only thing that fills the static dictionary that the static getters
     * read.
     */
    public StandardCurves()
    {
        CreateDictionaryOfCurves();
    }

    /**
     * Registers twenty entries: twelve colorimetric tables keyed by illuminant, observer and
     * component, and eight density keys made of status and filter name.
     */
    private void  CreateDictionaryOfCurves()
    {
        // The concatenation order here (illuminant, observer, component) must match the key
        // GetColorimetricCurve builds. Otherwise the lookup finds nothing.
        curvesDictionary.put(Illuminant.D50.name() + Observer.TWODEGREE.name() + XYZ.X.name(), D50_2Degree_X);
        curvesDictionary.put(Illuminant.D50.name() + Observer.TWODEGREE.name() + XYZ.Y.name(), D50_2Degree_Y);
        curvesDictionary.put(Illuminant.D50.name() + Observer.TWODEGREE.name() + XYZ.Z.name(), D50_2Degree_Z);
        curvesDictionary.put(Illuminant.D50.name() + Observer.TENDEGREE.name() + XYZ.X.name(), D50_10Degree_X);
        curvesDictionary.put(Illuminant.D50.name() + Observer.TENDEGREE.name() + XYZ.Y.name(), D50_10Degree_Y);
        curvesDictionary.put(Illuminant.D50.name() + Observer.TENDEGREE.name() + XYZ.Z.name(), D50_10Degree_Z);

        curvesDictionary.put(Illuminant.D65.name() + Observer.TWODEGREE.name() + XYZ.X.name(), D65_2Degree_X);
        curvesDictionary.put(Illuminant.D65.name() + Observer.TWODEGREE.name() + XYZ.Y.name(), D65_2Degree_Y);
        curvesDictionary.put(Illuminant.D65.name() + Observer.TWODEGREE.name() + XYZ.Z.name(), D65_2Degree_Z);
        curvesDictionary.put(Illuminant.D65.name() + Observer.TENDEGREE.name() + XYZ.X.name(), D65_10Degree_X);
        curvesDictionary.put(Illuminant.D65.name() + Observer.TENDEGREE.name() + XYZ.Y.name(), D65_10Degree_Y);
        curvesDictionary.put(Illuminant.D65.name() + Observer.TENDEGREE.name() + XYZ.Z.name(), D65_10Degree_Z);

        // Density keys have no observer part, matching the two-part key built in
        // GetDensitometricCurve.
        curvesDictionary.put(Status.T.name() + FilterName.Red.name(), StatusT_R);
        curvesDictionary.put(Status.T.name() + FilterName.Green.name(), StatusT_G);
        curvesDictionary.put(Status.T.name() + FilterName.Blue.name(), StatusT_B);

        curvesDictionary.put(Status.E.name() + FilterName.Red.name(), StatusE_R);
        curvesDictionary.put(Status.E.name() + FilterName.Green.name(), StatusE_G);
        curvesDictionary.put(Status.E.name() + FilterName.Blue.name(), StatusE_B);
        // The same Visual array is stored under both the Status E key and the Status T key
        // (below), so either status returns identical visual curves.
        curvesDictionary.put(Status.E.name() + FilterName.Visual.name(), Visual);

        curvesDictionary.put(Status.T.name() + FilterName.Visual.name(), Visual);
    }


    /**
     * A combination with no registered array makes the lookup return null, and MatchWaveLength
     * then throws NullPointerException. The returned curve is a new array, so callers never share
     * the stored tables.
     */
    public static Spectral GetColorimetricCurve(Illuminant illuminant, Observer deg, XYZ xyzFilter, int startFreq, int endFreq)
    {
        String key = illuminant.name() + deg.name() + xyzFilter.name();
        float[] curve = MatchWaveLength(curvesDictionary.get(key), startFreq, endFreq);
        // The step is always DefaultStep, so the bin count MatchWaveLength produced agrees with
        // this range only when both bounds lie on the 10 nm grid.
        Spectral spectral = new Spectral(curve, startFreq, endFreq, DefaultStep);

        return spectral;
    }

    // Cuts a standard 340-780 nm curve down to the given range; values outside the range are added to the edge bins.
    public static float[] MatchWaveLength(float[] standardCurve, int startFreq, int endFreq)
    {
      // This is the table index of startFreq; every lower index folds into outCurve[0]. For
      // example, a start of 400 gives (400 - 340) / 10 = 6.
      int  startCorrection = (startFreq - DefaultStart) / DefaultStep;
       // This counts the table entries from endFreq's index to the end of the table, inclusive.
       // For example, an end of 700 gives (780 - 700) / 10 + 1 = 9, so indices from 45 - 9 = 36
       // (700 nm) onward fold into the last bin.
       int endCorrection = (DefaultEnd-endFreq)/DefaultStep+1;

        // There is one bin per 10 nm from start to end inclusive, so 400 to 700 gives 31 bins.
        // Integer division truncates bounds that fall off the grid.
        float[] outCurve = new float[(endFreq-startFreq)/DefaultStep+1];

        // index is the output bin being filled; it advances only after the start entry or an
        // interior entry.
        int index = 0;
        // The loop stops at length - 2, so the final 780 nm entry is not read; that entry is 0 in
        // every table here.
        for (int i=0; i<standardCurve.length-1;i++)
        {
            // Below-range entries accumulate into bin 0 without advancing; for a start of 400,
            // these are the 340 through 390 nm entries. With a start of 340, startCorrection is 0
            // and this branch never runs.
            if (i < startCorrection)
            {
                outCurve[index] += standardCurve[i];
                continue;
            }
            // The start wavelength also lands in bin 0, which then holds the sum of 340 nm through
            // startFreq. Only after that does index move on.
            if (i == startCorrection)
            {
                outCurve[index] += standardCurve[i];
                index++;
                continue;
            }

            // Interior entries each get their own bin. For 400 to 700, indices 7 through 35 fill
            // bins 1 through 29, leaving index at 30.
            if (i>startCorrection && i<standardCurve.length-endCorrection)
            {
                outCurve[index] += standardCurve[i];
                index++;
                continue;
            }

            // Entries from endFreq's index onward pile into the last bin. For 700, indices 36
            // through 43 (700 to 770 nm) sum into outCurve[30]. With an end of 780, endCorrection
            // is 1, the interior branch reaches index 43, and this line is never reached.
            outCurve[index] += standardCurve[i];
        }
        // A fresh array is returned on every call, separate from the input table.
        return outCurve;
    }

    /**
     * Looks up a density table with a status-plus-filter key and trims it. An unregistered pair
     * fails the same way as in GetColorimetricCurve.
     */
    private static float[] GetDensitometricCurve(Status filterType, FilterName densitiometricType, int startFreq, int endFreq)
    {
        String key = filterType.name() + densitiometricType.name();
        return MatchWaveLength(curvesDictionary.get(key), startFreq, endFreq);
    }

    public static Spectral GetStatusCurve(Status filterType, FilterName densitiometricType, int startFreq, int endFreq)
    {
        // Unlike GetColorimetricCurve, this wraps the trimmed density values without keeping a
        // local Spectral. The same grid requirement on startFreq and endFreq applies.
        return new Spectral(GetDensitometricCurve(filterType, densitiometricType, startFreq, endFreq), startFreq, endFreq, DefaultStep);
    }
}
