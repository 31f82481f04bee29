/*
 * Mutable holder of measurement settings whose public fields are changed directly after
 * construction. The defaults are M0, D50, a 2° observer, status T, ΔE76 and an absolute white
 * reference.
 */
package com.cydedex.cssapp.Color;

public class MeasurementConfig {
    public ColorEnumerations.MeasurementCondition measurementCondition = ColorEnumerations.MeasurementCondition.M0;
    public ColorEnumerations.Illuminant illuminant = ColorEnumerations.Illuminant.D50;
    public ColorEnumerations.Observer observer = ColorEnumerations.Observer.TWODEGREE;
    public ColorEnumerations.Status status = ColorEnumerations.Status.T;
    public ColorEnumerations.DeltaEFormula deltaEFormula = ColorEnumerations.DeltaEFormula.ΔE76;
    public ColorEnumerations.WhiteReference whiteReference = ColorEnumerations.WhiteReference.ABSOLUTE;

    public MeasurementConfig() {
    }
}
