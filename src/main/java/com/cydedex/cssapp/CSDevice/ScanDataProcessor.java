/*
 * Matches a scan to the nearest training vector and applies that vector's linear transform. Both
 * FindTransformMatrix and ApplyTransformMatrix scale readings by 1/10000. FindTransformMatrix
 * picks the training row with the smallest Euclidean distance and returns the matrix at the same
 * index. ApplyTransformMatrix appends a constant 1 and multiplies the resulting row vector by that
 * matrix.
 */
package com.cydedex.cssapp.CSDevice;

public class ScanDataProcessor {

    public ScanDataProcessor(){

    }

    public float[][] FindTransformMatrix(float[] results, float[][] trainingData, float[][][] transformMatrices) {
        float[] scanResult = new float[results.length];
        for (int i= 0; i < results.length; i++){
            scanResult[i] = (float) (results[i]/10000.0);
        }
        float[] tempTrainingData;
        double tempDistance = 0;
        double shortestDistance = 0;

        int transformMatrixIndex = -1;
        // Because of <=, ties keep the later row; an empty trainingData leaves the index at -1,
        // and the final lookup throws.
        for (int i= 0; i < trainingData.length; i++){
            tempTrainingData = trainingData[i];
            if(i == 0){
                shortestDistance = Distance(scanResult, tempTrainingData);
                transformMatrixIndex = 0;
            }
            else{
                tempDistance = Distance(scanResult,tempTrainingData);
                if(tempDistance <= shortestDistance){
                    shortestDistance = tempDistance;
                    transformMatrixIndex = i;
                }
            }
        }
        return transformMatrices[transformMatrixIndex];
    }

    public double Distance(float[] r, float[] t){
        double result = 0;
        // Only r's length is walked, so t must have at least as many entries.
        for(int i = 0; i < r.length; i++){
            result = result + ((r[i] - t[i]) * (r[i] -t[i]));
        }
        result = Math.sqrt(result);
        return result;
    }

    public float[] ApplyTransformMatrix(float[] results, float[][] transformMatrix) {
        float[] scanResult = new float[results.length + 1];
        // normalized channels followed by a constant 1 for the affine term
        for (int i = 0; i < Constants.MAX_SCAN_NORM_LEN + 1; i++){
            if(i < Constants.MAX_SCAN_NORM_LEN) {
                // Assumes results holds at least 12 readings; a reading of 5000 becomes 0.5.
                scanResult[i] = (float) (results[i] / 10000.0);
            }
            else{
                scanResult[i] = 1;
            }
        }

        return MatrixMultiplication(scanResult, transformMatrix);
    }

    public float[] MatrixMultiplication(float[] input, float[][] transform){
        int outputSize = transform[0].length;
        float[] output = new float[outputSize];

        // output[i] is the sum of input[j] * transform[j][i], so transform needs one row per input
        // entry; a 13-entry input with a 13 by 3 matrix gives 3 outputs.
        for(int i = 0; i < outputSize; i++){
            float value = 0;
            for(int j = 0; j < input.length; j++){
                value = value + (input[j] * transform[j][i]);
            }
            output[i] = value;
        }

        return output;
    }

    public static ScanData ProcessData(ScanData data){
        return data;
    }
}
