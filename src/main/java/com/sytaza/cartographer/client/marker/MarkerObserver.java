/*
 * Immutable position and dimension of the observer; the compact constructor rejects a null
 * dimensionId, and the coordinates accept any double.
 */
package com.sytaza.cartographer.client.marker;

import java.util.Objects;

/** The player's position and dimension that markers are measured from. */
public record MarkerObserver(double x, double y, double z, String dimensionId) {
    public MarkerObserver {
        Objects.requireNonNull(dimensionId, "dimensionId");
    }
}
