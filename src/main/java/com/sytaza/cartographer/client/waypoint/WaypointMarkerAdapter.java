/*
 * Converts waypoints to map markers one-to-one, choosing the death-point marker type for DEATH
 * waypoints and the ordinary waypoint type otherwise, and copying id, icon, colour, name,
 * position, dimension and both flags across.
 */
package com.sytaza.cartographer.client.waypoint;

import com.sytaza.cartographer.client.marker.MapMarker;
import com.sytaza.cartographer.client.marker.MarkerType;

import java.util.List;
import java.util.Objects;

/**
 * Adapts waypoints into map markers.
 */
public final class WaypointMarkerAdapter {

    private WaypointMarkerAdapter() {
    }

    /**
     * The description and the two timestamps are not passed to the marker.
     */
    public static MapMarker marker(Waypoint waypoint) {
        Waypoint value = Objects.requireNonNull(waypoint, "waypoint");
        return new MapMarker(
                value.id(),
                value.isDeathPoint() ? MarkerType.DEATH_POINT : MarkerType.WAYPOINT,
                value.icon(),
                value.colorRgb(),
                value.name(),
                value.x(),
                value.y(),
                value.z(),
                value.dimensionId(),
                value.visible(),
                value.global());
    }

    /**
     * Keeps input order and returns an unmodifiable list; a null element fails with
     * NullPointerException from marker.
     */
    public static List<MapMarker> markers(List<Waypoint> waypoints) {
        return Objects.requireNonNull(waypoints, "waypoints").stream()
                .map(WaypointMarkerAdapter::marker)
                .toList();
    }
}
