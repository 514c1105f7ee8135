/*
 * Classifies a marker's Y offset from the observer as ABOVE, LEVEL or BELOW. Offsets within the
 * tolerance on either side, bounds included, count as LEVEL.
 */
package com.sytaza.cartographer.client.marker;

/** Vertical position of a marker relative to the observer. */
public enum VerticalRelation {
    ABOVE,
    LEVEL,
    BELOW;

    public static VerticalRelation fromDelta(double markerMinusObserverY, double levelTolerance) {
        if (!Double.isFinite(markerMinusObserverY)) {
            throw new IllegalArgumentException("vertical delta must be finite");
        }
        if (!Double.isFinite(levelTolerance) || levelTolerance < 0.0) {
            throw new IllegalArgumentException("levelTolerance must be finite and non-negative");
        }
        // With a tolerance of 2, +2 gives LEVEL, +2.5 gives ABOVE and -3 gives BELOW.
        if (markerMinusObserverY > levelTolerance) {
            return ABOVE;
        }
        if (markerMinusObserverY < -levelTolerance) {
            return BELOW;
        }
        return LEVEL;
    }
}
