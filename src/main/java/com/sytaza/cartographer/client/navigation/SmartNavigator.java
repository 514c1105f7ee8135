/*
 * Drives an asynchronous route-planning loop from the client tick: it sizes a square map-region
 * request around the player and a goal, asks the map runtime for the raster, and when the future
 * finishes hands it to SmartRoutePlanner and publishes the result as an immutable Snapshot with
 * route markers. tick first collects any finished request, then handles a missing world, another
 * dimension or no active view, and then builds a RequestKey. A changed key cancels the in-flight
 * request; a new request waits out the cooldown and is skipped when the key equals the last
 * completed one. Only snapshot is volatile; pending, lastCompletedKey and cooldown are plain
 * fields touched by tick.
 */
package com.sytaza.cartographer.client.navigation;

import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.map.cache.MapRegionRequest;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.map.cache.TerrainRasterStyle;
import com.sytaza.cartographer.client.marker.MapMarker;
import com.sytaza.cartographer.client.marker.MarkerType;
import com.sytaza.cartographer.client.waypoint.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/** Coordinates explored-map requests with the route planner. */
public final class SmartNavigator {
    /**
     * Cells per side of each request; with the margins, 129 - 1 - 16 = 112 cells are left for the
     * course between player and goal.
     */
    public static final int GRID_SIZE = 129;
    /**
     * Caps reach at 112 × 8 = 896 blocks per axis; farther targets get a goal pulled back along
     * the line toward them.
     */
    public static final int MAX_BLOCKS_PER_CELL = 8;
    /**
     * Ticks to wait after a successful plan before another request; a failed request waits 20
     * instead.
     */
    public static final int REPLAN_INTERVAL_TICKS = 40;

    /** Minimum margin of cells kept around the player and the goal in a request. */
    private static final int GRID_MARGIN_CELLS = 8;
    /** Fill colour for unexplored map cells. */
    private static final int UNKNOWN_ARGB = 0xFF11171C;

    private final CartographerMapRuntime runtime;
    private final SmartRoutePlanner planner = new SmartRoutePlanner();
    /**
     * Volatile so readers on other threads see each newly published snapshot.
     */
    private volatile Snapshot snapshot = Snapshot.idle();
    /**
     * At most one request is in flight; it is replaced only after cancelPending or
     * consumeCompleted clears it.
     */
    private Pending pending;
    /**
     * Key of the last successful plan, used to skip re-requesting identical inputs.
     */
    private RequestKey lastCompletedKey;
    /**
     * Counts down by one on each tick that reaches the cooldown check with no request pending.
     */
    private int cooldown;

    public SmartNavigator(final CartographerMapRuntime runtime) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
    }

    public void tick(final Minecraft client, final Waypoint target, final TerrainMapLayer layer) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(layer, "layer");
        // Runs first so a finished future is consumed before this tick's key is compared; later
        // branches in this tick may still overwrite the snapshot it publishes.
        consumeCompleted();

        if (client.level == null || client.player == null || target == null) {
            clear();
            return;
        }
        final String dimension = client.level.dimension().identifier().toString();
        // Forgetting the last key makes the route be requested again once the player is back in
        // the target's dimension, though any remaining cooldown still applies.
        if (!dimension.equals(target.dimensionId())) {
            cancelPending();
            lastCompletedKey = null;
            snapshot = new Snapshot(State.CROSS_DIMENSION, target.id(), dimension, layer, List.of(),
                    List.of(), 0, 0, false, "Target is in another dimension");
            return;
        }
        // Without an active view the last completed key is kept, so an unchanged key will not be
        // requested again when the view returns.
        final CartographerMapRuntime.ActiveView view = runtime.activeView(layer).orElse(null);
        if (view == null) {
            cancelPending();
            snapshot = new Snapshot(State.WAITING_FOR_MAP, target.id(), dimension, layer, List.of(),
                    List.of(), 0, 0, false, "Waiting for explored map data");
            return;
        }

        final int playerX = client.player.getBlockX();
        final int playerZ = client.player.getBlockZ();
        // Rounds and clamps the target so extreme coordinates stay within int.
        final int destinationX = safeBlock(target.x());
        final int destinationZ = safeBlock(target.z());
        final RequestGeometry geometry = geometry(quantize(playerX, 4), quantize(playerZ, 4),
                destinationX, destinationZ);
        // Player position is bucketed to 4 blocks so small moves reuse the same key, and the
        // geometry is built from the same bucket, so a goal pulled back toward a far target moves
        // with the bucket too. The view generations make a map change count as a new key.
        final RequestKey key = new RequestKey(
                target.id(),
                dimension,
                layer,
                quantize(playerX, 4),
                quantize(playerZ, 4),
                geometry.goalX(),
                geometry.goalZ(),
                geometry.request().blocksPerPixel(),
                view.identityGeneration(),
                view.contentGeneration());

        // A request whose key has changed is cancelled; one with the same key is left to finish.
        if (pending != null && !pending.key().equals(key)) {
            cancelPending();
        }
        if (pending != null) {
            return;
        }
        // A running cooldown delays even a changed key, limiting how often requests are issued.
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // A key change comes from the player crossing a 4-block bucket, a new goal or scale, or a
        // map generation change; otherwise no new request is made.
        if (key.equals(lastCompletedKey)) {
            return;
        }

        // Unexplored cells come back filled with UNKNOWN_ARGB.
        final CompletableFuture<MapRegionSnapshot> future = runtime.requestRegion(
                view,
                geometry.request(),
                TerrainRasterStyle.solid(UNKNOWN_ARGB));
        pending = new Pending(key, geometry, future);
        snapshot = new Snapshot(State.CHARTING_ROUTE, target.id(), dimension, layer, List.of(), List.of(),
                geometry.request().blocksPerPixel(), 0, geometry.destinationIncluded(),
                "Charting explored terrain");
    }

    /**
     * isDone is also true for futures that failed or were cancelled; join then throws a
     * RuntimeException, which the catch turns into a WAITING_FOR_MAP snapshot. lastCompletedKey is
     * not updated there, so the same key is retried after 20 ticks.
     */
    private void consumeCompleted() {
        final Pending completed = pending;
        if (completed == null || !completed.future().isDone()) {
            return;
        }
        pending = null;
        try {
            final MapRegionSnapshot region = completed.future().join();
            // The planner gets the bucketed player position from the key, matching the geometry
            // the request was built on, not the player's exact block.
            final SmartRoutePlanner.Result result = planner.plan(
                    region,
                    completed.key().playerX(),
                    completed.key().playerZ(),
                    completed.geometry().goalX(),
                    completed.geometry().goalZ(),
                    completed.geometry().destinationIncluded());
            final State resultState = switch (result.status()) {
                case COMPLETE -> State.READY;
                case PARTIAL -> State.PARTIAL;
                case UNAVAILABLE -> State.NO_ROUTE;
            };
            final List<MapMarker> markers = markers(
                    completed.key().targetId(),
                    completed.key().dimension(),
                    result.points());
            snapshot = new Snapshot(
                    resultState,
                    completed.key().targetId(),
                    completed.key().dimension(),
                    completed.key().layer(),
                    result.points(),
                    markers,
                    completed.geometry().request().blocksPerPixel(),
                    result.visitedCells(),
                    result.destinationIncluded(),
                    result.detail());
            // Only a successful plan sets the key and the full replan interval.
            lastCompletedKey = completed.key();
            cooldown = REPLAN_INTERVAL_TICKS;
        } catch (final RuntimeException exception) {
            snapshot = new Snapshot(
                    State.WAITING_FOR_MAP,
                    completed.key().targetId(),
                    completed.key().dimension(),
                    completed.key().layer(),
                    List.of(),
                    List.of(),
                    completed.geometry().request().blocksPerPixel(),
                    0,
                    false,
                    "Route map request will retry");
            cooldown = 20;
        }
    }

    /**
     * Ids come from the target id XORed with the index in both halves, so each index gives a
     * distinct id and a replan for the same target reuses ids by position; the constant in the low
     * half keeps index 0 from equalling the target id.
     */
    private static List<MapMarker> markers(
            final UUID targetId,
            final String dimension,
            final List<SmartRoutePlanner.RoutePoint> points) {
        final ArrayList<MapMarker> markers = new ArrayList<>(points.size());
        for (int index = 0; index < points.size(); index++) {
            final SmartRoutePlanner.RoutePoint point = points.get(index);
            markers.add(new MapMarker(
                    new UUID(targetId.getMostSignificantBits() ^ index,
                            targetId.getLeastSignificantBits() ^ 0x307CA470_00000000L ^ index),
                    MarkerType.ROUTE_POINT,
                    "route",
                    0x0064D4CB,
                    "Smart route",
                    point.blockX(),
                    point.blockY(),
                    point.blockZ(),
                    dimension,
                    true,
                    false));
        }
        // Returned unmodifiable so the Snapshot holds the same fixed list.
        return List.copyOf(markers);
    }

    /**
     * Picks the scale, goal and region origin. Example: player (0,0), destination (100,-50): the
     * largest delta 100 needs ceil(100/112) = 1 block per cell, reach 112, so the goal is the
     * destination; 100 and 50 cells are used, offsets are max(8,14) = 14 and max(8,39) = 39,
     * giving origin (-14,-89). For (2000,500) the scale clamps to 8, reach 896, and the goal
     * becomes (896,224).
     */
    private static RequestGeometry geometry(
            final int playerX,
            final int playerZ,
            final int destinationX,
            final int destinationZ) {
        final long deltaX = (long) destinationX - playerX;
        final long deltaZ = (long) destinationZ - playerZ;
        final long largestDelta = Math.max(Math.abs(deltaX), Math.abs(deltaZ));
        // Leaves GRID_MARGIN_CELLS free on both sides plus one for the fencepost between cell
        // edges.
        final int usableCells = GRID_SIZE - 1 - GRID_MARGIN_CELLS * 2;
        final int blocksPerCell = (int) Math.clamp(
                Math.ceil((double) largestDelta / Math.max(1, usableCells)),
                1.0D,
                MAX_BLOCKS_PER_CELL);
        final long maximumReach = (long) usableCells * blocksPerCell;
        final boolean destinationIncluded = largestDelta <= maximumReach;
        // The zero check guards the division; a zero delta is already covered by the included
        // case.
        final double routeScale = destinationIncluded || largestDelta == 0L
                ? 1.0D
                : (double) maximumReach / largestDelta;
        final int goalX = safeInt(Math.round(playerX + deltaX * routeScale));
        final int goalZ = safeInt(Math.round(playerZ + deltaZ * routeScale));
        final long courseX = Math.abs((long) goalX - playerX);
        final long courseZ = Math.abs((long) goalZ - playerZ);
        final int usedX = (int) Math.ceil((double) courseX / blocksPerCell);
        final int usedZ = (int) Math.ceil((double) courseZ / blocksPerCell);
        // Centres the course in the grid without leaving less than the margin on the low side; for
        // a course of 112 cells, (129-112-1)/2 = 8, which equals the margin.
        final int startX = Math.max(
                GRID_MARGIN_CELLS,
                (GRID_SIZE - usedX - 1) / 2);
        final int startZ = Math.max(
                GRID_MARGIN_CELLS,
                (GRID_SIZE - usedZ - 1) / 2);
        final long minimumBlockX = Math.min((long) playerX, goalX) - (long) startX * blocksPerCell;
        final long minimumBlockZ = Math.min((long) playerZ, goalZ) - (long) startZ * blocksPerCell;
        // Clamping the origin here keeps origin + 128 cells × scale within int.
        final long maximumMinimumX = (long) Integer.MAX_VALUE - (long) (GRID_SIZE - 1) * blocksPerCell;
        final long maximumMinimumZ = (long) Integer.MAX_VALUE - (long) (GRID_SIZE - 1) * blocksPerCell;
        final int requestX = (int) Math.clamp(minimumBlockX, Integer.MIN_VALUE, maximumMinimumX);
        final int requestZ = (int) Math.clamp(minimumBlockZ, Integer.MIN_VALUE, maximumMinimumZ);
        return new RequestGeometry(
                new MapRegionRequest(requestX, requestZ, GRID_SIZE, GRID_SIZE, blocksPerCell, UNKNOWN_ARGB),
                goalX,
                goalZ,
                destinationIncluded);
    }

    /**
     * floorDiv rounds toward negative infinity, so -1 buckets to -4 and 5 to 4, with no doubled
     * bucket around zero.
     */
    private static int quantize(final int value, final int bucket) {
        return Math.floorDiv(value, bucket) * bucket;
    }

    private static int safeBlock(final double value) {
        return safeInt(Math.round(value));
    }

    /**
     * Saturates out-of-range longs to the int limits instead of wrapping.
     */
    private static int safeInt(final long value) {
        return Math.clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Also resets the cooldown, so the next valid target is requested on its first qualifying
     * tick.
     */
    private void clear() {
        cancelPending();
        lastCompletedKey = null;
        cooldown = 0;
        snapshot = Snapshot.idle();
    }

    /**
     * cancel(false) does not interrupt; pending is dropped either way, so a late completion is
     * never consumed.
     */
    private void cancelPending() {
        if (pending != null) {
            pending.future().cancel(false);
            pending = null;
        }
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    public enum State {
        IDLE,
        CHARTING_ROUTE,
        READY,
        PARTIAL,
        NO_ROUTE,
        WAITING_FOR_MAP,
        CROSS_DIMENSION
    }

    public record Snapshot(
            State state,
            UUID targetId,
            String dimension,
            TerrainMapLayer layer,
            List<SmartRoutePlanner.RoutePoint> points,
            List<MapMarker> markers,
            int blocksPerCell,
            int visitedCells,
            boolean destinationIncluded,
            String detail) {
        /**
         * Lists are copied unmodifiable; detail may be null but not blank, and every state other
         * than IDLE needs a target, dimension and layer.
         */
        public Snapshot {
            Objects.requireNonNull(state, "state");
            points = List.copyOf(Objects.requireNonNull(points, "points"));
            markers = List.copyOf(Objects.requireNonNull(markers, "markers"));
            if (blocksPerCell < 0 || visitedCells < 0 || (detail != null && detail.isBlank())) {
                throw new IllegalArgumentException("invalid navigator snapshot");
            }
            if (state != State.IDLE) {
                Objects.requireNonNull(targetId, "targetId");
                Objects.requireNonNull(dimension, "dimension");
                Objects.requireNonNull(layer, "layer");
            }
        }

        static Snapshot idle() {
            return new Snapshot(State.IDLE, null, null, null, List.of(), List.of(), 0, 0, false, null);
        }

        /**
         * IDLE and CROSS_DIMENSION give an empty string.
         */
        public String compactStatus() {
            return switch (state) {
                case IDLE, CROSS_DIMENSION -> "";
                case CHARTING_ROUTE -> "ROUTE: CHARTING";
                case READY -> "ROUTE: READY";
                case PARTIAL -> "ROUTE: EXPLORED SEGMENT";
                case NO_ROUTE -> "ROUTE: NO WALKABLE PATH";
                case WAITING_FOR_MAP -> "ROUTE: WAITING FOR MAP";
            };
        }
    }

    private record RequestGeometry(
            MapRegionRequest request,
            int goalX,
            int goalZ,
            boolean destinationIncluded) {}

    /**
     * Record equality over every field decides whether a request is reused, cancelled or skipped.
     */
    private record RequestKey(
            UUID targetId,
            String dimension,
            TerrainMapLayer layer,
            int playerX,
            int playerZ,
            int goalX,
            int goalZ,
            int blocksPerCell,
            long identityGeneration,
            long contentGeneration) {}

    /**
     * Keeps the key and geometry with the future so the result is planned and published against
     * the inputs it was requested for.
     */
    private record Pending(
            RequestKey key,
            RequestGeometry geometry,
            CompletableFuture<MapRegionSnapshot> future) {}
}
