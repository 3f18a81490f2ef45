/*
 * Queries a curve table: calibrateForQuery selects the rotation, then get writes the x and y
 * reached after a given length. The tests check blending between rotations, x mirroring for
 * negative lengths, capping above the last rotation, and growth far along the fast curve.
 */
package de.miteno.virtuballlib;

import org.junit.Test;

import de.miteno.virtuballlib.game.model.curve.CoreanCubicLut;
import de.miteno.virtuballlib.game.model.curve.lut.Lut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LutTest {

    private static float[] at(Lut lut, float rotation, float length) {
        float[] xy = new float[2];
        // Calibration must come first, because get answers for the rotation set last.
        lut.calibrateForQuery(rotation);
        lut.get(length, xy);
        return xy;
    }

    @Test
    public void rotationBetweenTwoCurvesBlendsThem() {
        Lut lut = new CoreanCubicLut();
        float[] low = at(lut, 0.3f, 2.0f);
        float[] high = at(lut, 0.4f, 2.0f);
        float[] mid = at(lut, 0.35f, 2.0f);
        // 0.35 lies midway, so each coordinate must be the mean of the two, within 1e-4.
        assertEquals((low[0] + high[0]) / 2, mid[0], 1e-4);
        assertEquals((low[1] + high[1]) / 2, mid[1], 1e-4);
    }

    @Test
    public void negativeLengthMirrorsXAndRotationIsCappedAtTheLastCurve() {
        Lut lut = new CoreanCubicLut();
        float[] forward = at(lut, 0.5f, 1.5f);
        float[] backward = at(lut, 0.5f, -1.5f);
        assertEquals(-forward[0], backward[0], 0f);
        assertEquals(forward[1], backward[1], 0f);

        float[] last = at(lut, 1.2f, 3.0f);
        float[] beyond = at(lut, 5f, 3.0f);
        assertEquals(last[0], beyond[0], 0f);
        assertEquals(last[1], beyond[1], 0f);
    }

    @Test
    public void fastSpinCurveKeepsGrowingOverLongLengths() {
        Lut lut = new CoreanCubicLut();
        float[] shorter = at(lut, 1.2f, 6.7f);
        float[] longer = at(lut, 1.2f, 6.95f);
        assertTrue(longer[0] > shorter[0] + 0.1f);
        assertTrue(longer[1] > shorter[1] + 1f);
    }
}
