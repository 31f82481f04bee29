/*
 * Checks the colour maths on its own, without a device or screens. It covers which channel
 * Densities calls major and density as minus log10 of filter-weighted reflectance under every
 * status. It also covers how StandardCurves trims a curve to 400–700 nm, that a perfect white
 * gives L* 100 and a*, b* 0 for every illuminant and observer, Lab–XYZ round trips, Lab to display
 * colour, and the Murray–Davies dot area.
 */
package com.cydedex.cssapp.Color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.cydedex.cssapp.Color.ColorEnumerations.CMYKName;
import com.cydedex.cssapp.Color.ColorEnumerations.Illuminant;
import com.cydedex.cssapp.Color.ColorEnumerations.Observer;
import com.cydedex.cssapp.Color.ColorEnumerations.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The colour and density maths that the Dots tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorRulesTest
{
    /**
     * A constant reflectance at 31 points, from 400 to 700 nm in 10 nm steps.
     */
    private static Spectral Flat(float value)
    {
        float[] data = new float[31];
        Arrays.fill(data, value);
        return new Spectral(data, 400, 700, 10);
    }

    @Test
    public void MajorChannelIsTheFirstHighestDensity()
    {
        // Arguments are in C, M, Y, K order, so magenta's 1.2 is the highest.
        Densities d = new Densities(0.5f, 1.2f, 0.8f, 1.0f);
        assertEquals(CMYKName.Magenta, d.majorChannel);
        assertEquals(1.2f, d.MajorDensity(), 0f);
        // With cyan and magenta tied at 1, the earlier channel, cyan, wins.
        assertEquals(CMYKName.Cyan, new Densities(1f, 1f, 0f, 0f).majorChannel);
        assertEquals(1.0f, d.GetValueByCMYK(CMYKName.Key), 0f);
    }

    /**
     * A flat 0.1 sample gives -log10(0.1) = 1 in every channel under every status, since any
     * weighting of a constant is that constant. A red sample, 0.05 from 400 to 570 nm and 0.9 from
     * 580 to 700 nm, gives low cyan density and magenta and yellow above 1.
     */
    @Test
    public void DensityIsMinusLogOfFilteredReflectance()
    {
        for (Status status : Status.values())
        {
            Densities d = ColorEngine.CalculateAllAbsoluteDensities(Flat(0.1f), configWith(status));
            assertEquals(1.0f, d.getC(), 1e-4f);
            assertEquals(1.0f, d.getM(), 1e-4f);
            assertEquals(1.0f, d.getY(), 1e-4f);
            assertEquals(1.0f, d.getV(), 1e-4f);
        }
        float[] red = new float[31];
        Arrays.fill(red, 0, 18, 0.05f);
        Arrays.fill(red, 18, 31, 0.9f);
        Densities d = ColorEngine.CalculateAllAbsoluteDensities(new Spectral(red, 400, 700, 10), new MeasurementConfig());
        assertTrue(d.getC() < 0.1f);
        assertTrue(d.getM() > 1f && d.getY() > 1f);
    }

    private static MeasurementConfig configWith(Status status)
    {
        MeasurementConfig config = new MeasurementConfig();
        config.status = status;
        return config;
    }

    @Test
    public void TrimmedCurvesKeepTheirWeight()
    {
        float[] ramp = new float[45];
        for (int i = 0; i < ramp.length; i++)
            ramp[i] = i;
        float[] out = StandardCurves.MatchWaveLength(ramp, 400, 700);
        assertEquals(31, out.length);
        // Output point 0 is the sum of inputs 0 to 6, so the weight below the range folds into the
        // first point. Points 1 and 29 are inputs 7 and 35 alone, which puts input 6 at 400 nm.
        assertEquals(0 + 1 + 2 + 3 + 4 + 5 + 6, out[0], 0f);
        assertEquals(7, out[1], 0f);
        assertEquals(35, out[29], 0f);

        // a perfect white reads as the illuminant's white point, for every illuminant and observer
        for (Illuminant illuminant : Illuminant.values())
            for (Observer observer : Observer.values())
            {
                MeasurementConfig config = new MeasurementConfig();
                config.illuminant = illuminant;
                config.observer = observer;
                Lab white = ColorEngine.CalculateAbsoluteLAB(Flat(1f), config);
                assertEquals(100f, white.l, 0.01f);
                assertEquals(0f, white.a, 0.05f);
                assertEquals(0f, white.b, 0.05f);
            }
    }

    @Test
    public void LabAndXYZConvertBothWays()
    {
        XYZ white = ColorEngine.GetWhite(Illuminant.D50, Observer.TWODEGREE);
        // below the CIE threshold L* is 903.3 * Y
        assertEquals(903.3f * 0.005f, ColorEngine.ColorXYZToLab(new XYZ(0.5f, 0.5f, 0.5f), white).l, 0.01f);
        // These values show the white's Y is 100. Y 0.5 gives 0.005, below the threshold, and Y
        // 18.42 gives 116·0.1842^(1/3) − 16 ≈ 50.
        assertEquals(50f, ColorEngine.ColorXYZToLab(new XYZ(17.0f, 18.42f, 15.0f), white).l, 0.01f);

        // The first point lies wholly below the threshold and the second above it, so both
        // branches of each conversion are round-tripped to a relative 1e-3.
        for (XYZ xyz : new XYZ[]{new XYZ(0.3f, 0.5f, 0.2f), new XYZ(20f, 30f, 60f)})
        {
            XYZ back = ColorEngine.ColorLabToXYZ(ColorEngine.ColorXYZToLab(xyz, white), white);
            assertEquals(xyz.x, back.x, 1e-3f * xyz.x);
            assertEquals(xyz.y, back.y, 1e-3f * xyz.y);
            assertEquals(xyz.z, back.z, 1e-3f * xyz.z);
        }
    }

    /**
     * Lab 100 white must reach at least 254 in every channel, Lab 0 must give exact black, and a
     * green-blue Lab must give little red with strong green and blue.
     */
    @Test
    public void PanelColorFollowsLab()
    {
        int white = new Lab(100f, 0f, 0f).ToColor();
        assertTrue(Color.red(white) >= 254 && Color.green(white) >= 254 && Color.blue(white) >= 254);
        assertEquals(Color.BLACK, new Lab(0f, 0f, 0f).ToColor());
        int cyan = new Lab(60f, -40f, -35f).ToColor();
        assertTrue(Color.red(cyan) < 30 && Color.green(cyan) > 130 && Color.blue(cyan) > 180);
    }

    /**
     * The solid's major channel is cyan. The tint's cyan density is chosen so that its reflectance
     * is the mean of paper's 10^-0.05 and solid's 10^-1.05, which makes (Rp − Rt)/(Rp − Rs)
     * exactly 0.5, a 50% dot area. The arguments go paper, solid, tint.
     */
    @Test
    public void DotAreaIsMurrayDaviesInTheSolidsChannel()
    {
        Densities paper = new Densities(0.05f, 0.06f, 0.07f, 0.06f);
        Densities solid = new Densities(1.05f, 0.4f, 0.2f, 0.5f);
        float half = (float) -Math.log10((Math.pow(10, -0.05) + Math.pow(10, -1.05)) / 2);
        Densities tint = new Densities(half, 0.2f, 0.1f, 0.3f);
        // called as TabDots calls it
        assertEquals(50f, ColorEngine.CalculateDotArea(paper, solid, tint), 0.01f);
    }
}
