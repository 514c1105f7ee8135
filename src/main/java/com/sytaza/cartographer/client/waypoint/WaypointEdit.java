/*
 * Holds the user-editable fields of a waypoint and runs the Waypoint validators on them, so any
 * edit that constructs successfully can be passed to Waypoint.apply, which supplies the id, kind
 * and creation time.
 */
package com.sytaza.cartographer.client.waypoint;

import java.util.Objects;

/**
 * Complete user-editable projection of a {@link Waypoint}.
 */
public record WaypointEdit(String name,
                           String group,
                           String description,
                           int colorRgb,
                           String icon,
                           double x,
                           double y,
                           double z,
                           String dimensionId,
                           boolean visible,
                           boolean global) {

    /**
     * Stored values are normalized exactly as in Waypoint: trimmed text, a lowercased icon and
     * zero in place of negative zero. The visible and global flags are not checked.
     */
    public WaypointEdit {
        name = Waypoint.validateName(name);
        group = Waypoint.validateGroup(group);
        description = Waypoint.validateDescription(description);
        colorRgb = Waypoint.validateColor(colorRgb);
        icon = Waypoint.validateIcon(icon);
        x = Waypoint.validateCoordinate(x, "x");
        y = Waypoint.validateCoordinate(y, "y");
        z = Waypoint.validateCoordinate(z, "z");
        dimensionId = Waypoint.validateDimension(dimensionId);
    }

    /**
     * For callers without a description; the empty default is stored.
     */
    public WaypointEdit(String name,
                        String group,
                        int colorRgb,
                        String icon,
                        double x,
                        double y,
                        double z,
                        String dimensionId,
                        boolean visible,
                        boolean global) {
        this(name, group, Waypoint.DEFAULT_DESCRIPTION, colorRgb, icon,
                x, y, z, dimensionId, visible, global);
    }

    /**
     * Copies the editable fields of an existing waypoint; because those values already passed the
     * same validators, the checks here succeed and leave them unchanged.
     */
    public static WaypointEdit from(Waypoint waypoint) {
        Objects.requireNonNull(waypoint, "waypoint");
        return new WaypointEdit(waypoint.name(), waypoint.group(), waypoint.description(),
                waypoint.colorRgb(), waypoint.icon(), waypoint.x(), waypoint.y(), waypoint.z(),
                waypoint.dimensionId(), waypoint.visible(), waypoint.global());
    }
}
