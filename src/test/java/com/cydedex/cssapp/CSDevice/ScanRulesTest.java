package com.cydedex.cssapp.CSDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.cydedex.cssapp.Utility;

import org.junit.Test;

/**
 * How a scan becomes a spectrum: averaging the packets, choosing the nearest centroid's matrix and
 * applying it.
 */
public class ScanRulesTest
{
    @Test
    public void PacketsAreAveragedPerChannel()
    {
        assertArrayEquals(new float[]{2, 3}, Utility.AverageFloatMatrix(new float[][]{{1, 2}, {3, 4}}), 0f);
    }

    @Test
    public void NearestCentroidPicksItsMatrix()
    {
        ScanDataProcessor sdp = new ScanDataProcessor();
        float[][][] matrices = {new float[1][1], new float[1][1], new float[1][1]};
        float[][] centroids = {{0.1f, 0.1f}, {0.9f, 0.9f}, {0.5f, 0.5f}};
        // raw values are scaled by 1/10000 before the distance
        assertSame(matrices[1], sdp.FindTransformMatrix(new float[]{8000, 9500}, centroids, matrices));
        assertSame(matrices[0], sdp.FindTransformMatrix(new float[]{0, 0}, centroids, matrices));
        // a tie goes to the later centroid
        float[][] tied = {{0.2f, 0.2f}, {0.4f, 0.4f}};
        assertSame(matrices[1], sdp.FindTransformMatrix(new float[]{3000, 3000}, tied, matrices));
    }

    @Test
    public void MatrixTurnsChannelsAndConstantIntoSpectrum()
    {
        float[][] matrix = new float[13][2];
        matrix[0][0] = 1;
        matrix[11][1] = 2;
        matrix[12][1] = 0.5f;
        float[] raw = new float[12];
        raw[0] = 5000;
        raw[11] = 1000;
        assertArrayEquals(new float[]{0.5f, 0.7f}, new ScanDataProcessor().ApplyTransformMatrix(raw, matrix), 1e-6f);
    }
}
