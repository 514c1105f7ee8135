/*
 * Keeps a bounded, ordered trail of player positions for one target and publishes every change as
 * an immutable snapshot of points paired with map markers. tick reads the client's level and
 * player and forwards them to record, or clears the trail when the target, level or player is
 * missing. record resets the trail when the target changes, skips samples too close to the last
 * point in the same dimension, appends the rest and evicts the oldest beyond the cap. The mutating
 * methods and snapshot() are synchronized, and readers get the last published Snapshot, never the
 * live deque.
 */
package com.sytaza.cartographer.client.navigation;

import com.sytaza.cartographer.client.marker.MapMarker;
import com.sytaza.cartographer.client.marker.MarkerType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Records a rolling breadcrumb trail of player positions while a target is active. */
public final class BreadcrumbTrail {
    /**
     * Cap on retained points; when an append exceeds it the oldest point is evicted, so the trail
     * holds the most recent 512 samples.
     */
    public static final int MAXIMUM_POINTS = 512;
    /**
     * Checked squared (16) against the horizontal offset and combined with the vertical limit by
     * AND, so a sample is dropped only when it is close on both axes.
     */
    public static final double MINIMUM_HORIZONTAL_SPACING = 4.0D;
    public static final double MINIMUM_VERTICAL_SPACING = 3.0D;

    private static final int COLOR_RGB = 0x00D6B56B;

    private final ArrayDeque<Point> points = new ArrayDeque<>();
    /**
     * Target the current points belong to; null after clear(), so the next record for any target
     * starts a fresh trail.
     */
    private UUID activeTargetId;
    /**
     * Feeds each point's sequence and id; it is not reset by a target change or clear(), so
     * sequences keep rising across trails.
     */
    private long nextSequence;
    /**
     * Starts as an empty snapshot so snapshot() has a value before anything is recorded.
     */
    private Snapshot published = new Snapshot(null, List.of());

    /**
     * Runs unsynchronized itself but only reaches the state through the synchronized clear() and
     * record(); the level's game time becomes the point's tick.
     */
    public void tick(final Minecraft client, final UUID targetId) {
        Objects.requireNonNull(client, "client");
        if (targetId == null || client.level == null || client.player == null) {
            clear();
            return;
        }
        record(
                targetId,
                client.level.dimension().identifier().toString(),
                client.player.getX(),
                client.player.getY(),
                client.player.getZ(),
                client.level.getGameTime());
    }

    /**
     * Returns true only when a point was appended; validation failures throw before any state
     * changes.
     */
    public synchronized boolean record(
            final UUID targetId,
            final String dimensionId,
            final double x,
            final double y,
            final double z,
            final long gameTick) {
        Objects.requireNonNull(targetId, "targetId");
        final String dimension = requireDimension(dimensionId);
        validateCoordinate(x, "x");
        validateCoordinate(y, "y");
        validateCoordinate(z, "z");
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must not be negative");
        }
        // Switching targets discards the old target's points but keeps the sequence counter
        // running.
        if (!targetId.equals(activeTargetId)) {
            points.clear();
            activeTargetId = targetId;
        }

        final Point previous = points.peekLast();
        // Spacing is tested only against the last point and only in the same dimension, so the
        // first sample after a dimension change is always kept. Example: last (0,64,0), new
        // (3,65,2) gives 9+4=13 < 16 and a vertical gap of 1 < 3, so it is skipped; at (3,68,2)
        // the gap 4 reaches the limit and it is recorded.
        if (previous != null && previous.dimensionId().equals(dimension)) {
            final double deltaX = x - previous.x();
            final double deltaZ = z - previous.z();
            // fma forms deltaX² + deltaZ² with one rounding on the final add.
            final double horizontalSquared = Math.fma(deltaX, deltaX, deltaZ * deltaZ);
            if (horizontalSquared < MINIMUM_HORIZONTAL_SPACING * MINIMUM_HORIZONTAL_SPACING
                    && Math.abs(y - previous.y()) < MINIMUM_VERTICAL_SPACING) {
                return false;
            }
        }

        // Saturates instead of wrapping: at Long.MAX_VALUE every later point reuses that sequence,
        // and therefore the same id.
        final long sequence = nextSequence == Long.MAX_VALUE ? Long.MAX_VALUE : nextSequence++;
        // Name-based (MD5, version 3) UUID, so the same target and sequence always give the same
        // id.
        final UUID id = UUID.nameUUIDFromBytes((targetId + ":breadcrumb:" + sequence)
                .getBytes(StandardCharsets.UTF_8));
        points.addLast(new Point(id, x, y, z, dimension, gameTick, sequence));
        // A single append can push the size over by at most one, so this removes at most one point
        // per call.
        while (points.size() > MAXIMUM_POINTS) {
            points.removeFirst();
        }
        // Republishing copies the deque, so earlier snapshots are unaffected by later appends and
        // evictions.
        publish();
        return true;
    }

    public synchronized Snapshot snapshot() {
        return published;
    }

    public synchronized void clear() {
        points.clear();
        activeTargetId = null;
        publish();
    }

    /**
     * Called only from synchronized methods; the two-argument Snapshot constructor derives one
     * marker per point in the same order.
     */
    private void publish() {
        published = new Snapshot(activeTargetId, List.copyOf(points));
    }

    /**
     * Returns the trimmed value, which is what gets stored in points.
     */
    private static String requireDimension(final String value) {
        Objects.requireNonNull(value, "dimensionId");
        final String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("dimensionId must not be blank");
        }
        return trimmed;
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static void validateCoordinate(final double value, final String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    public record Point(
            UUID id,
            double x,
            double y,
            double z,
            String dimensionId,
            long gameTick,
            long sequence) {
        /**
         * Repeats the checks from record so a Point built anywhere obeys the same rules;
         * dimensionId is replaced by its trimmed form.
         */
        public Point {
            Objects.requireNonNull(id, "id");
            dimensionId = requireDimension(dimensionId);
            validateCoordinate(x, "x");
            validateCoordinate(y, "y");
            validateCoordinate(z, "z");
            if (gameTick < 0L || sequence < 0L) {
                throw new IllegalArgumentException("negative point counter");
            }
        }

        /**
         * Reuses the point's id, so a marker keeps the identity of its point across snapshots.
         */
        public MapMarker marker() {
            return new MapMarker(
                    id,
                    MarkerType.BREADCRUMB,
                    "breadcrumb",
                    COLOR_RGB,
                    "Breadcrumb",
                    x,
                    y,
                    z,
                    dimensionId,
                    true,
                    false);
        }
    }

    /**
     * Both lists are copied into unmodifiable lists and must be the same length; through the
     * two-argument constructor marker i is built from point i.
     */
    public record Snapshot(UUID activeTargetId, List<Point> points, List<MapMarker> markers) {
        public Snapshot {
            points = List.copyOf(Objects.requireNonNull(points, "points"));
            markers = List.copyOf(Objects.requireNonNull(markers, "markers"));
            if (points.size() != markers.size()) {
                throw new IllegalArgumentException("breadcrumb point/marker sizes differ");
            }
        }

        public Snapshot(UUID activeTargetId, List<Point> points) {
            this(activeTargetId, points, points.stream().map(Point::marker).toList());
        }
    }
}
