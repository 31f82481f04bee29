/*
 * Static helpers that average repeated readings column by column, sum one spectrum, and sum the
 * point-by-point product of two spectra.
 */
package com.cydedex.cssapp;

import com.cydedex.cssapp.Color.Spectral;

public class Utility
{
    /**
     * Returns each column's mean over all rows, so {{1,2},{3,4}} gives {2,3}; row 0 sets the
     * column count, and an empty matrix throws at inputMatrix[0].
     */
    public static float[] AverageFloatMatrix(float[][] inputMatrix)
    {
        float[] result = new float[inputMatrix[0].length];

        for (int x = 0; x<inputMatrix.length; x++)
        {
           for (int y = 0; y<inputMatrix[0].length; y++)
           {
              result[y] += inputMatrix[x][y];
           }
        }

        for (int y = 0; y<result.length; y++)
            result[y] /= inputMatrix.length;

        return result;
    }

    /**
     * Same column mean for integer raw readings, accumulated as floats so the division keeps
     * fractions.
     */
    public static float[] AverageRaws(int[][] inputMatrix)
    {
        float[] result = new float[inputMatrix[0].length];

        for (int x = 0; x<inputMatrix.length; x++) {
            for (int y = 0; y < inputMatrix[0].length; y++) {
                result[y] += inputMatrix[x][y];
            }
        }

        for (int y = 0; y<result.length; y++) {
            result[y] /= inputMatrix.length;
        }

        return result;
    }

    public static float Sum_Of_Spectral(Spectral input_spectral)
    { // assumption: data[] is always initialized
        float result = 0;
        for (int i = 0; i < input_spectral.data.length; i++)
        {
            result += input_spectral.data[i];
        }

        return result;
    }

    /**
     * Dot product over a's length, so b must be at least as long as a.
     */
    public static float SumProduct_Of_Spectral(Spectral a, Spectral b)
    { // assumption: data[] are always initialized and have the same length
        float result = 0;
        for (int i = 0; i < a.data.length; i++)
            result += (a.data[i] * b.data[i]);

        return result;
    }
}
