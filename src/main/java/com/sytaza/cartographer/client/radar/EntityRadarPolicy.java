/*
 * Static rules for which radar contacts are shown. Contacts must share the observer's navigation
 * layer. Categories depend on the fair-play toggles, with the master radar switch gating all of
 * them. nearestVisible keeps markers visible in the dimension with an enabled category and within
 * horizontal range, sorts them by distance then id, and truncates to the limit.
 */
package com.sytaza.cartographer.client.radar;

import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.marker.MapMarker;
import com.sytaza.cartographer.client.marker.MarkerType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Fair-play filtering and ordering rules for radar contacts.
 */
public final class EntityRadarPolicy {
  private EntityRadarPolicy() {}

  public static boolean sameNavigationLayer(
      final TerrainMapLayer observerLayer, final TerrainMapLayer contactLayer) {
    return Objects.requireNonNull(observerLayer, "observerLayer")
        .equals(Objects.requireNonNull(contactLayer, "contactLayer"));
  }

  public static boolean categoryEnabled(
      final MarkerType type, final CartographerConfig.FairPlaySettings settings) {
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(settings, "settings");
    if (!settings.entityRadarEnabled()) {
      return false;
    }
    // Mob categories are on whenever the radar is; any other marker type is never shown.
    return switch (type) {
      case PLAYER, PARTY_MEMBER -> settings.playerRadarEnabled();
      case DROPPED_ITEM -> settings.droppedItemRadarEnabled();
      // Mob categories have no separate toggle.
      case PASSIVE_ENTITY, NEUTRAL_ENTITY, HOSTILE_ENTITY, BOSS -> true;
      default -> false;
    };
  }

  public static List<MapMarker> nearestVisible(
      final List<MapMarker> candidates,
      final CartographerConfig.FairPlaySettings settings,
      final String dimensionId,
      final double observerX,
      final double observerZ,
      final double maximumRange,
      final int maximumContacts) {
    Objects.requireNonNull(candidates, "candidates");
    Objects.requireNonNull(settings, "settings");
    Objects.requireNonNull(dimensionId, "dimensionId");
    // Rejects NaN or infinite coordinates or range, and negative limits, before any distance math.
    if (!Double.isFinite(observerX)
        || !Double.isFinite(observerZ)
        || !Double.isFinite(maximumRange)
        || maximumRange < 0.0D
        || maximumContacts < 0) {
      throw new IllegalArgumentException("invalid radar bounds");
    }
    // Comparing squared distances avoids a square root; a 256-block range gives 65,536.
    final double maximumSquared = maximumRange * maximumRange;
    final var accepted = new ArrayList<MapMarker>();
    for (final MapMarker marker : candidates) {
      // Null entries in the candidate list are skipped rather than rejected.
      if (marker == null
          || !marker.isVisibleIn(dimensionId)
          || !categoryEnabled(marker.type(), settings)) {
        continue;
      }
      final double distanceSquared = squaredDistance(marker, observerX, observerZ);
      if (distanceSquared <= maximumSquared) {
        accepted.add(marker);
      }
    }
    // Ordering by distance then id makes equally distant contacts come out in the same order every
    // refresh.
    accepted.sort(Comparator.comparingDouble(
            (MapMarker marker) -> squaredDistance(marker, observerX, observerZ))
        .thenComparing(MapMarker::id));
    // A limit of zero empties the list.
    if (accepted.size() > maximumContacts) {
      accepted.subList(maximumContacts, accepted.size()).clear();
    }
    return List.copyOf(accepted);
  }

  /**
   * Horizontal distance only; height is ignored.
   */
  private static double squaredDistance(final MapMarker marker, final double x, final double z) {
    final double deltaX = marker.x() - x;
    final double deltaZ = marker.z() - z;
    return deltaX * deltaX + deltaZ * deltaZ;
  }
}
