/*
 * Finds a walking route between two block positions across a grid of terrain heights, stepping
 * only through cells marked explored. A map snapshot is turned into a TerrainGrid, and each
 * endpoint is snapped to a nearby explored cell. An A* search with an octile estimate then expands
 * cells while remembering the reachable cell nearest the goal, so an unreachable goal still yields
 * a partial route. All search state lives in local arrays sized to the grid, and the planner has
 * no fields. TerrainGrid and Result copy the arrays and lists they are given.
 */
package com.sytaza.cartographer.client.navigation;

import com.sytaza.cartographer.client.map.cache.MapRegionRequest;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;

/**
 * Plans routes through explored terrain only, using A* over the map grid. Step cost penalizes
 * elevation changes; when the goal cannot be reached the route stops at the closest reachable cell.
 */
public final class SmartRoutePlanner {
  /**
   * Caps a grid at 262,144 cells; the TerrainGrid constructor enforces it, which bounds the four
   * per-plan arrays.
   */
  public static final int MAXIMUM_CELLS = 256 * 1024;
  /**
   * Radius in cells, not blocks, within which an endpoint on unexplored terrain is moved to an
   * explored cell.
   */
  public static final int ENDPOINT_SEARCH_RADIUS = 4;
  /**
   * Indices 0 to 3 are the orthogonal steps and 4 to 7 the diagonals; the search treats direction
   * >= 4 as diagonal, so this order must match MOVE_COST.
   */
  private static final int[] DX = {0, 1, 0, -1, 1, 1, -1, -1};
  private static final int[] DZ = {-1, 0, 1, 0, -1, 1, 1, -1};
  /**
   * 10 and 14 approximate 1 and the square root of 2 scaled by ten, the same units heuristic()
   * uses.
   */
  private static final int[] MOVE_COST = {10, 10, 10, 10, 14, 14, 14, 14};

  /**
   * Convenience overload that builds a TerrainGrid from the snapshot's request and its height and
   * known data.
   */
  public Result plan(
      final MapRegionSnapshot snapshot,
      final int startBlockX,
      final int startBlockZ,
      final int goalBlockX,
      final int goalBlockZ,
      final boolean destinationIncluded) {
    return this.plan(
        TerrainGrid.from(Objects.requireNonNull(snapshot, "snapshot")),
        startBlockX,
        startBlockZ,
        goalBlockX,
        goalBlockZ,
        destinationIncluded);
  }

  public Result plan(
      final TerrainGrid grid,
      final int startBlockX,
      final int startBlockZ,
      final int goalBlockX,
      final int goalBlockZ,
      final boolean destinationIncluded) {
    Objects.requireNonNull(grid, "grid");
    // Both endpoints are first clamped to the nearest grid cell, then moved to an explored cell
    // within the radius; -1 means none was found.
    final int start = nearestExplored(grid, grid.nearestIndex(startBlockX, startBlockZ), ENDPOINT_SEARCH_RADIUS);
    final int goal = nearestExplored(grid, grid.nearestIndex(goalBlockX, goalBlockZ), ENDPOINT_SEARCH_RADIUS);
    if (start < 0 || goal < 0) {
      return new Result(
          Status.UNAVAILABLE, List.of(), 0, destinationIncluded, "Route endpoints are outside explored terrain");
    }
    // A single-point route still reports PARTIAL when the destination is not included, because
    // Result rejects COMPLETE without it.
    if (start == goal) {
      final Status status = destinationIncluded ? Status.COMPLETE : Status.PARTIAL;
      return new Result(status, List.of(grid.point(start)), 1, destinationIncluded, null);
    }
    final int cells = grid.cellCount();
    // gScore holds the best known cost from the start, with MAX_VALUE meaning unreached; a -1 in
    // previous ends path reconstruction at the start cell.
    final int[] gScore = new int[cells];
    final int[] previous = new int[cells];
    final boolean[] closed = new boolean[cells];
    Arrays.fill(gScore, Integer.MAX_VALUE);
    Arrays.fill(previous, -1);
    // Ties on estimated total go to the node with the smaller remaining estimate, then to the
    // lower index, so equal-cost searches expand cells in a repeatable order.
    final PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingInt(Node::estimatedTotal)
        .thenComparingInt(Node::heuristic)
        .thenComparingInt(Node::index));
    gScore[start] = 0;
    final int firstHeuristic = heuristic(grid, start, goal);
    open.add(new Node(start, firstHeuristic, firstHeuristic));
    int closest = start;
    int closestHeuristic = firstHeuristic;
    int processed = 0;
    // The queue can hold several entries for one cell, but each cell is closed at most once, so
    // processed counts distinct expanded cells.
    while (!open.isEmpty() && processed < cells) {
      final Node currentNode = open.remove();
      final int current = currentNode.index();
      // Stale entries left behind when a cell's cost improved are skipped here rather than removed
      // from the queue.
      if (closed[current]) {
        continue;
      }
      closed[current] = true;
      processed++;
      final int currentHeuristic = heuristic(grid, current, goal);
      // The fallback target is the expanded cell with the smallest estimate to the goal; ties go
      // to the one that is cheaper to reach.
      if (currentHeuristic < closestHeuristic || currentHeuristic == closestHeuristic && gScore[current] < gScore[closest]) {
        closest = current;
        closestHeuristic = currentHeuristic;
      }
      // The goal is accepted when it is removed from the queue, not when it is first queued, so
      // its cost is final. Step costs never fall below the octile estimate.
      if (current == goal) {
        final Status status = destinationIncluded ? Status.COMPLETE : Status.PARTIAL;
        return new Result(status, reconstruct(grid, previous, current), processed, destinationIncluded, null);
      }
      final int cellX = grid.cellX(current);
      final int cellZ = grid.cellZ(current);
      for (int direction = 0; direction < DX.length; direction++) {
        final int nextX = cellX + DX[direction];
        final int nextZ = cellZ + DZ[direction];
        // index() does no bounds check, so out-of-grid neighbours must be rejected first.
        if (!grid.contains(nextX, nextZ)) {
          continue;
        }
        final int next = grid.index(nextX, nextZ);
        if (closed[next] || !grid.explored(next) || !traversable(grid, current, next)) {
          continue;
        }
        // A diagonal step also needs both orthogonal side cells to be explored and within climbing
        // range, so routes cannot cut a corner between two blocked cells. Both side cells lie
        // inside the grid because each shares a coordinate with the current or next cell.
        if (direction >= 4) {
          final int sideA = grid.index(cellX + DX[direction], cellZ);
          final int sideB = grid.index(cellX, cellZ + DZ[direction]);
          if (!grid.explored(sideA) || !grid.explored(sideB)
              || !traversable(grid, current, sideA) || !traversable(grid, current, sideB)) {
            continue;
          }
        }
        final int elevation = Math.abs(grid.height(next) - grid.height(current));
        // Each block of height change adds 6. For example, a diagonal step with a 2-block rise
        // costs 14 + 12 = 26.
        final int stepCost = MOVE_COST[direction] + elevation * 6;
        // Saturating addition keeps very large costs at MAX_VALUE instead of wrapping to a
        // negative number that would win every comparison.
        final int tentative = saturatingAdd(gScore[current], stepCost);
        if (tentative < gScore[next]) {
          gScore[next] = tentative;
          previous[next] = current;
          final int nextHeuristic = heuristic(grid, next, goal);
          open.add(new Node(next, saturatingAdd(tentative, nextHeuristic), nextHeuristic));
        }
      }
    }
    // If the search never got nearer the goal than the start, there is no partial route.
    // destinationIncluded is then forced false, which keeps Result's COMPLETE rule satisfied.
    final List<RoutePoint> partial = closest == start ? List.of() : reconstruct(grid, previous, closest);
    return new Result(
        partial.isEmpty() ? Status.UNAVAILABLE : Status.PARTIAL,
        partial,
        processed,
        false,
        partial.isEmpty() ? "No explored walkable route leaves the current position" : "Route stops at the nearest reachable explored terrain");
  }

  /**
   * The allowed height change per step is twice the cell span in blocks; with a span of 4, steps
   * of up to 8 blocks are traversable.
   */
  private static boolean traversable(final TerrainGrid grid, final int from, final int to) {
    final int allowedRise = Math.max(1, grid.cellSpanBlocks() * 2);
    return Math.abs(grid.height(to) - grid.height(from)) <= allowedRise;
  }

  /**
   * Scans a square of side 2·radius+1 but accepts only offsets inside the circle (squared distance
   * at most radius²). Because the test is >=, an equally distant cell found later in the row-major
   * scan never replaces an earlier one.
   */
  private static int nearestExplored(final TerrainGrid grid, final int requested, final int radius) {
    if (grid.explored(requested)) {
      return requested;
    }
    final int originX = grid.cellX(requested);
    final int originZ = grid.cellZ(requested);
    int best = -1;
    int bestDistance = Integer.MAX_VALUE;
    for (int dz = -radius; dz <= radius; dz++) {
      for (int dx = -radius; dx <= radius; dx++) {
        final int distance = dx * dx + dz * dz;
        if (distance > radius * radius || distance >= bestDistance) {
          continue;
        }
        final int x = originX + dx;
        final int z = originZ + dz;
        if (!grid.contains(x, z)) {
          continue;
        }
        final int candidate = grid.index(x, z);
        if (grid.explored(candidate)) {
          best = candidate;
          bestDistance = distance;
        }
      }
    }
    return best;
  }

  /**
   * Octile distance in the same units as MOVE_COST. For dx = 5 and dz = 2 it is 2·14 + 3·10 = 58.
   */
  private static int heuristic(final TerrainGrid grid, final int from, final int goal) {
    final int dx = Math.abs(grid.cellX(from) - grid.cellX(goal));
    final int dz = Math.abs(grid.cellZ(from) - grid.cellZ(goal));
    final int diagonal = Math.min(dx, dz);
    return diagonal * 14 + (Math.max(dx, dz) - diagonal) * 10;
  }

  /**
   * Follows previous links back from the end until -1 and then reverses them, so the list runs
   * from start to end. The self-link check stops on a cell that points to itself.
   */
  private static List<RoutePoint> reconstruct(
      final TerrainGrid grid, final int[] previous, final int end) {
    final ArrayList<RoutePoint> reversed = new ArrayList<>();
    for (int current = end; current >= 0; current = previous[current]) {
      reversed.add(grid.point(current));
      if (previous[current] == current) {
        break;
      }
    }
    Collections.reverse(reversed);
    return List.copyOf(reversed);
  }

  /**
   * Both operands here are non-negative, so only the upper bound needs clamping.
   */
  private static int saturatingAdd(final int left, final int right) {
    final long sum = (long) left + right;
    return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
  }

  /**
   * estimatedTotal is cost so far plus heuristic at the moment the node was queued.
   */
  private record Node(int index, int estimatedTotal, int heuristic) {}

  public enum Status {
    COMPLETE,
    PARTIAL,
    UNAVAILABLE
  }

  public record RoutePoint(int blockX, int blockY, int blockZ) {}

  /**
   * points is copied to an unmodifiable list, and detail must be null or non-blank.
   */
  public record Result(
      Status status,
      List<RoutePoint> points,
      int visitedCells,
      boolean destinationIncluded,
      String detail) {
    public Result {
      Objects.requireNonNull(status, "status");
      points = List.copyOf(Objects.requireNonNull(points, "points"));
      if (visitedCells < 0 || detail != null && detail.isBlank()) {
        throw new IllegalArgumentException("invalid route result");
      }
      // COMPLETE requires a non-empty route that includes the destination.
      if (status == Status.COMPLETE && (!destinationIncluded || points.isEmpty())) {
        throw new IllegalArgumentException("complete route must include a destination");
      }
    }
  }

  /**
   * Cells are row-major, with cell (x, z) at index z·width + x. Each cell spans cellSpanBlocks
   * blocks and has one height and one explored bit.
   */
  public record TerrainGrid(
      int minimumBlockX,
      int minimumBlockZ,
      int width,
      int height,
      int cellSpanBlocks,
      int[] heights,
      BitSet explored) {
    public TerrainGrid {
      Objects.requireNonNull(heights, "heights");
      Objects.requireNonNull(explored, "explored");
      // BitSet.length() is the highest set bit plus one, so this rejects explored bits beyond the
      // last cell.
      if (width < 1
          || height < 1
          || cellSpanBlocks < 1
          || (long) width * height > MAXIMUM_CELLS
          || heights.length != width * height
          || explored.length() > width * height) {
        throw new IllegalArgumentException("invalid route grid");
      }
      // Both inputs are copied here and the accessors return copies, so the search reads data no
      // caller can change.
      heights = Arrays.copyOf(heights, heights.length);
      explored = (BitSet) explored.clone();
      // Throws ArithmeticException if the far edge's block coordinate overflows int, which keeps
      // point() arithmetic in range for every cell.
      Math.addExact(minimumBlockX, Math.multiplyExact(width - 1, cellSpanBlocks));
      Math.addExact(minimumBlockZ, Math.multiplyExact(height - 1, cellSpanBlocks));
    }

    public static TerrainGrid from(final MapRegionSnapshot snapshot) {
      final MapRegionRequest request = snapshot.request();
      return new TerrainGrid(
          request.minBlockX(),
          request.minBlockZ(),
          request.widthPixels(),
          request.heightPixels(),
          request.blocksPerPixel(),
          snapshot.heights(),
          snapshot.known());
    }

    public int[] heights() {
      return Arrays.copyOf(this.heights, this.heights.length);
    }

    public BitSet explored() {
      return (BitSet) this.explored.clone();
    }

    int cellCount() {
      return this.width * this.height;
    }

    boolean contains(final int x, final int z) {
      return x >= 0 && x < this.width && z >= 0 && z < this.height;
    }

    int index(final int x, final int z) {
      return z * this.width + x;
    }

    int cellX(final int index) {
      return index % this.width;
    }

    int cellZ(final int index) {
      return index / this.width;
    }

    int height(final int index) {
      return this.heights[index];
    }

    boolean explored(final int index) {
      return this.explored.get(index);
    }

    /**
     * Rounds the block offset to the nearest cell and clamps it to the grid, so positions outside
     * the grid snap to an edge cell. For example, with min 100 and span 4, block 107 gives 1.75,
     * which rounds to cell 2.
     */
    int nearestIndex(final int blockX, final int blockZ) {
      final long relativeX = (long) blockX - this.minimumBlockX;
      final long relativeZ = (long) blockZ - this.minimumBlockZ;
      final int x = (int) Math.clamp(
          Math.round((double) relativeX / this.cellSpanBlocks), 0L, this.width - 1L);
      final int z = (int) Math.clamp(
          Math.round((double) relativeZ / this.cellSpanBlocks), 0L, this.height - 1L);
      return this.index(x, z);
    }

    /**
     * X and Z are the cell's minimum block corner, and Y is one above the stored height.
     */
    RoutePoint point(final int index) {
      return new RoutePoint(
          this.minimumBlockX + this.cellX(index) * this.cellSpanBlocks,
          this.heights[index] + 1,
          this.minimumBlockZ + this.cellZ(index) * this.cellSpanBlocks);
    }
  }
}
