/*
 * Groups the code's enumerations, each constant carrying an explicit int code that getValue
 * returns. In every enum the codes start at 0 and rise by one in declaration order, so they equal
 * the constants' ordinals. MeasurementConfig holds one constant of several of these enums as its
 * settings. Densities switches on CMYKName to pick a channel.
 */
package com.cydedex.cssapp.Color;

public class ColorEnumerations {

    public enum Illuminant {
        D50(0),
        D65(1);

        private final int value;

        Illuminant(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Observer {
        TWODEGREE(0),
        TENDEGREE(1);

        private final int value;

        Observer(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MeasurementCondition {
        M0(0),
        M1(1),
        M2(2);

        private final int value;

        MeasurementCondition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum WhiteReference {
        ABSOLUTE(0),
        RELATIVE(1);

        private final int value;

        WhiteReference(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum XYZ {
        X(0),
        Y(1),
        Z(2);

        private final int value;

        XYZ(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Visual sits after the three colour filters with code 3.
     */
    public enum FilterName {
        Red(0),
        Green(1),
        Blue(2),
        Visual(3);

        private final int value;

        FilterName(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Status {
        T(0),
        E(1);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The constant names start with the Greek letter Δ, which Java accepts in identifiers, so
     * name() and valueOf() use that character too.
     */
    public enum DeltaEFormula {
        ΔE76(0),
        ΔE94(1),
        ΔE2000(2),
        ΔECMC11(3),
        ΔECMC21(4);

        private final int value;

        DeltaEFormula(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Densities has no field for Spectral; its getter and setter send any name other than the four
     * channels to the V value.
     */
    public enum CMYKName {
        Cyan(0),
        Magenta(1),
        Yellow(2),
        Key(3),
        Spectral(4);

        private final int value;

        CMYKName(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
