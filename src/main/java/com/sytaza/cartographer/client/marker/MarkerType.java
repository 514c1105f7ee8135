/*
 * Fixed marker categories; every MapMarker must carry one, since its constructor rejects a null
 * type.
 */
package com.sytaza.cartographer.client.marker;

/** Marker categories. */
public enum MarkerType {
    WAYPOINT,
    DEATH_POINT,
    NAVIGATION_TARGET,
    BREADCRUMB,
    ROUTE_POINT,
    PLAYER,
    PARTY_MEMBER,
    PASSIVE_ENTITY,
    NEUTRAL_ENTITY,
    HOSTILE_ENTITY,
    DROPPED_ITEM,
    BOSS,
    STRUCTURE,
    PORTAL,
    CUSTOM
}
