package com.sytaza.cartographer.client.waypoint;

import com.sytaza.cartographer.client.map.cache.CartographerMapRuntime;
import com.sytaza.cartographer.client.map.cache.MapWorldIdentity;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * Owns the waypoint repository for the client's current tracked world and
 * records valid automatic death points.
 */
public final class WaypointRuntime {

  /** Ticks to wait before retrying a failed identity resolve or open. */
  static final int OPEN_RETRY_COOLDOWN_TICKS = 100;

  /** Ticks to wait before retrying a failed pending death write. */
  static final int DEATH_WRITE_RETRY_COOLDOWN_TICKS = 40;

    public enum RuntimeState {
        /** No tracked world currently resolves waypoint identity. */
        NO_WORLD,
        /** The current repository is loaded; warning detail may be present. */
        READY,
        /** The current identity could not be opened and is retrying. */
        RETRY_WAIT,
        /** A repository is usable but an automatic death point is pending retry. */
        WRITE_RETRY,
        /** A user save last failed. */
        WRITE_FAILED
    }

    /** Immutable diagnostic state for HUDs, configuration UI, and tests. */
    public record Status(
            RuntimeState state,
            String detail,
            int retryTicks,
            int pendingDeathPoints) {

      public Status {
        Objects.requireNonNull(state, "state");
        if (retryTicks < 0 || pendingDeathPoints < 0) {
          throw new IllegalArgumentException(
              "runtime counters must not be negative");
        }
      }

      /** Whether the active repository can currently list or create points. */
      public boolean ready() {
            // These are exactly the states reached while a repository is held. RETRY_WAIT and
            // NO_WORLD always leave it null.
            return state == RuntimeState.READY
                    || state == RuntimeState.WRITE_RETRY
                    || state == RuntimeState.WRITE_FAILED;
        }
    }

    /**
     * Immutable snapshot of only the data needed to arm a death point; callers
     * avoid retaining Minecraft entity or level objects.
     */
    record PlayerSnapshot(
            boolean alive,
            double x,
            double y,
            double z,
            String dimensionId) {

      /**
       * Coordinates and dimension are replaced by the values Waypoint's validators return, so a
       * snapshot holds only values Waypoint accepts.
       */
      PlayerSnapshot {
        x = Waypoint.validateCoordinate(x, "x");
        y = Waypoint.validateCoordinate(y, "y");
        z = Waypoint.validateCoordinate(z, "z");
        dimensionId = Waypoint.validateDimension(dimensionId);
      }
    }

  private record DeathPosition(
      double x, double y, double z, String dimensionId) {
  }

  private final Path mapsRoot;
  private final Supplier<Optional<MapWorldIdentity>> identitySource;
  private final ArrayDeque<DeathPosition> pendingDeaths = new ArrayDeque<>();

  private MapWorldIdentity activeIdentity;

  private String trackedWorldKey;
  private WaypointRepository repository;
  private RuntimeState state = RuntimeState.NO_WORLD;
  private String detail;
  private int openRetryTicks;
  private int deathWriteRetryTicks;

  /**
   * Last position sampled while alive; queued once on the alive-to-dead edge.
   */
  private DeathPosition lastLivingPosition;

  private boolean deathLatched;
  /**
   * Survives dimension changes within one world key. It is cleared only on a key change, a world
   * loss, or when the point no longer exists.
   */
  private UUID activeTargetId;

  public WaypointRuntime(CartographerMapRuntime mapRuntime) {
    this(
        Objects.requireNonNull(mapRuntime, "mapRuntime").mapsRoot(),
        mapRuntime::activeIdentity);
  }

  /** Unit-test constructor; production uses the map-runtime constructor. */
  WaypointRuntime(
      Path mapsRoot, Supplier<Optional<MapWorldIdentity>> identitySource) {
    // Normalized once so the stores opened from it all share one absolute root.
    this.mapsRoot =
        Objects.requireNonNull(mapsRoot, "mapsRoot").toAbsolutePath()
            .normalize();
    this.identitySource =
        Objects.requireNonNull(identitySource, "identitySource");
  }

  /**
   * Samples the player and advances identity transitions, retry, and death-point
   * writes.
   */
  public synchronized void tick(Minecraft client) {
    Optional<PlayerSnapshot> player = Optional.empty();
    if (client != null
        && client.player != null
        && client.level != null) {
      player =
          Optional.of(
              new PlayerSnapshot(
                  client.player.isAlive(),
                  client.player.getX(),
          client.player.getY(),
          client.player.getZ(),
                  client.level
                      .dimension()
                      .identifier()
                      .toString()));
    }
    tickState(player);
  }

    /** Pure state-machine entry point used by the live tick and unit tests. */
  synchronized void tickState(Optional<PlayerSnapshot> player) {
    // A failing source drops the repository and identity but keeps the tracked world key, queued
    // death points and the death latch. If the same world then resolves again, nothing queued is
    // lost and the current death is not queued twice. While the source keeps failing the cooldown
    // is reset every tick, so the reopen waits the full 100 ticks after it recovers.
    Optional<MapWorldIdentity> desired;
    try {
      desired = Objects.requireNonNull(identitySource.get(),
          "identitySource returned null");
    } catch (RuntimeException exception) {
      activeIdentity = null;
      repository = null;
      state = RuntimeState.RETRY_WAIT;
      detail =
          failureMessage("Could not resolve waypoint world identity", exception);
      openRetryTicks = OPEN_RETRY_COOLDOWN_TICKS;
      return;
    }

    if (desired.isEmpty()) {
      clearWorldState();
      return;
    }

    MapWorldIdentity nextIdentity = desired.orElseThrow();
    String nextWorldKey = nextIdentity.worldStorageKey();
    if (!Objects.equals(nextWorldKey, trackedWorldKey)) {
      // Only an actual world-key change resets state; equal identities are
      // just refreshed.
      trackedWorldKey = nextWorldKey;
      activeIdentity = nextIdentity;
      repository = null;
      openRetryTicks = 0;
      deathWriteRetryTicks = 0;
      pendingDeaths.clear();
      lastLivingPosition = null;
      deathLatched = false;
      activeTargetId = null;
      state = RuntimeState.RETRY_WAIT;
      detail = null;
    } else {
      activeIdentity = nextIdentity;
    }

    // Decrements before testing. A failed open sets 100, and the next attempt runs on the 100th
    // tick after it. A fresh key starts at 0, so it opens on the same tick.
    if (repository == null) {
      if (openRetryTicks > 0) {
        openRetryTicks--;
      }
      if (openRetryTicks == 0) {
        tryOpen(nextIdentity);
      }
    }

    // Runs after the open so a death queued on the first tick of a world can be written in that
    // tick.
    if (Objects.requireNonNull(player, "player").isPresent()) {
      updateDeathTransition(player.orElseThrow());
    }
    attemptPendingDeathWrite();
    resolveActiveTarget();
  }

  public synchronized Optional<MapWorldIdentity> activeIdentity() {
    return Optional.ofNullable(activeIdentity);
  }

  public synchronized Optional<WaypointRepository> repository() {
    return Optional.ofNullable(repository);
  }

  public synchronized Status status() {
    // Reports the open cooldown while no repository is held, and the death-write cooldown
    // otherwise.
    int retryTicks =
        repository == null ? openRetryTicks : deathWriteRetryTicks;
    return new Status(state, detail, retryTicks, pendingDeaths.size());
  }

  /** Active-dimension points, hidden waypoints included. */
  public synchronized List<Waypoint> listForActiveDimension() {
    return listForActiveDimension(false);
  }

  /** Active-dimension points, optionally excluding hidden waypoints. */
  public synchronized List<Waypoint> listForActiveDimension(
      boolean visibleOnly) {
    if (repository == null || activeIdentity == null) {
      return List.of();
    }
    return repository.listForDimension(
        activeIdentity.dimensionId(), visibleOnly);
  }

  public synchronized Optional<Waypoint> setTarget(UUID waypointId) {
    Objects.requireNonNull(waypointId, "waypointId");
    if (repository == null) {
      return Optional.empty();
    }
    Optional<Waypoint> resolved = repository.find(waypointId);
    // An unknown id clears any previous target rather than keeping it.
    activeTargetId = resolved.isPresent() ? waypointId : null;
    return resolved;
  }

  public synchronized Optional<Waypoint> setTarget(Waypoint waypoint) {
    return setTarget(Objects.requireNonNull(waypoint, "waypoint").id());
  }

  public synchronized void clearTarget() {
    activeTargetId = null;
  }

  /** Resolves the target in any dimension and clears an id that no longer exists. */
  public synchronized Optional<Waypoint> activeTarget() {
    return resolveActiveTarget();
  }

  /** Creates a point with default category, color and icon in {@code dimensionId}. */
  public synchronized Optional<Waypoint> createDefault(
      String name, double x, double y, double z, String dimensionId) {
    if (repository == null) {
      return Optional.empty();
    }
    try {
      Waypoint created =
          repository.create(
              new WaypointEdit(
                  name,
                  Waypoint.DEFAULT_GROUP,
                  Waypoint.DEFAULT_DESCRIPTION,
                  WaypointRepository.DEFAULT_WAYPOINT_COLOR,
                  WaypointRepository.DEFAULT_WAYPOINT_ICON,
                  x,
                  y,
                  z,
                  dimensionId,
                  true,
                  true));
      // Success reports READY even while death points are still queued. The queue size stays
      // visible through status().
      state = RuntimeState.READY;
      detail = null;
      return Optional.of(created);
    } catch (IOException | RuntimeException exception) {
      // The repository is kept, so the status still counts as ready after a failed save.
      state = RuntimeState.WRITE_FAILED;
      detail = failureMessage("Could not save waypoint", exception);
      return Optional.empty();
    }
  }

  /** Creates a defaults point in the currently active resolved dimension. */
  public synchronized Optional<Waypoint> createDefault(
      String name, double x, double y, double z) {
    if (activeIdentity == null) {
      return Optional.empty();
    }
    // Uses the tracked identity's dimension, not the live level's.
    return createDefault(name, x, y, z, activeIdentity.dimensionId());
  }

  /** Creates at the local player's exact position in the live dimension. */
  public synchronized Optional<Waypoint> createDefaultAtPlayer(
      Minecraft client, String name) {
    if (client == null || client.player == null || client.level == null) {
      return Optional.empty();
    }
    // Uses the live level's dimension, which can differ from the tracked identity's.
    return createDefault(
          name,
          client.player.getX(),
          client.player.getY(),
          client.player.getZ(),
          client.level
              .dimension()
              .identifier()
              .toString());
  }

  private void tryOpen(MapWorldIdentity identity) {
    try {
      repository = WaypointRepository.open(mapsRoot, identity);
      state = RuntimeState.READY;
      // A load warning is carried as detail while the state is READY.
      detail = repository.loadReport().warning();
      openRetryTicks = 0;
    } catch (IOException | RuntimeException exception) {
      repository = null;
      state = RuntimeState.RETRY_WAIT;
      detail = failureMessage("Could not open waypoint data", exception);
      openRetryTicks = OPEN_RETRY_COOLDOWN_TICKS;
    }
  }

  /**
   * Stores the pre-death point once on the edge where the player first becomes
   * dead.
   */
  private void updateDeathTransition(PlayerSnapshot player) {
    // Every living tick overwrites the sample and re-arms the latch for the next death.
    if (player.alive()) {
      lastLivingPosition =
          new DeathPosition(
              player.x(), player.y(), player.z(), player.dimensionId());
      deathLatched = false;
      return;
    }
    // Repeated dead ticks return here, so one death queues at most one point.
    if (deathLatched) {
      return;
    }
    deathLatched = true;
    // A death with no living sample since the last reset, for example right after a world switch,
    // queues nothing but still latches.
    if (lastLivingPosition != null) {
      pendingDeaths.addLast(lastLivingPosition);
    }
  }

  /** Writes at most one pending death point. Failures wait out a retry cooldown. */
  private void attemptPendingDeathWrite() {
    // With no repository the queue is kept and its cooldown is frozen until an open succeeds.
    if (repository == null || pendingDeaths.isEmpty()) {
      return;
    }
    // The cooldown tick only counts down and never writes. A failure sets 40, so the retry lands
    // 41 ticks later, unlike the open cooldown.
    if (deathWriteRetryTicks > 0) {
      deathWriteRetryTicks--;
      return;
    }
    // Peeks and removes only after a successful write, so a failing point stays at the head and
    // keeps its order.
    DeathPosition death = pendingDeaths.getFirst();
    try {
      repository.recordDeath(
          death.x(), death.y(), death.z(), death.dimensionId());
      pendingDeaths.removeFirst();
      deathWriteRetryTicks = 0;
      state = RuntimeState.READY;
      detail = null;
    } catch (IOException | RuntimeException exception) {
      state = RuntimeState.WRITE_RETRY;
      detail = failureMessage("Could not save automatic death point", exception);
      deathWriteRetryTicks = DEATH_WRITE_RETRY_COOLDOWN_TICKS;
    }
  }

  private void clearWorldState() {
    activeIdentity = null;
    trackedWorldKey = null;
    repository = null;
    state = RuntimeState.NO_WORLD;
    detail = null;
    openRetryTicks = 0;
    deathWriteRetryTicks = 0;
    pendingDeaths.clear();
    lastLivingPosition = null;
    deathLatched = false;
    activeTargetId = null;
  }

  private Optional<Waypoint> resolveActiveTarget() {
    if (activeTargetId == null || repository == null) {
      return Optional.empty();
    }
    Optional<Waypoint> resolved = repository.find(activeTargetId);
    if (resolved.isEmpty()) {
      activeTargetId = null;
    }
    return resolved;
  }

  /**
   * A blank message falls back to the exception type, for example "Could not open waypoint data
   * (NullPointerException)".
   */
  private static String failureMessage(String prefix, Throwable failure) {
    String message = failure.getMessage();
    if (message == null || message.isBlank()) {
      return prefix + " (" + failure.getClass().getSimpleName() + ")";
    }
    return prefix + ": " + message;
  }
}
