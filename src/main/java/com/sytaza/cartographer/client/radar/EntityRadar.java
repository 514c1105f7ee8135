/*
 * Refreshes a list of nearby entity contacts on a throttled schedule driven by client ticks. When
 * a refresh is due, it walks the level's rendered entities, skips the local player, dead entities
 * and entities on a different navigation layer, and turns the rest into map markers by kind.
 * EntityRadarPolicy then filters, sorts and caps the markers. The result is published as a new
 * Snapshot in a volatile field, and running counters feed stats().
 */
package com.sytaza.cartographer.client.radar;

import com.sytaza.cartographer.client.config.CartographerConfig;
import com.sytaza.cartographer.client.map.CaveLayerSelector;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.marker.MapMarker;
import com.sytaza.cartographer.client.marker.MarkerType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Periodically scans loaded entities on the player's navigation layer and publishes the nearest
 * ones as radar contacts.
 */
public final class EntityRadar {
  public static final double MAXIMUM_RANGE_BLOCKS = 256.0;
  public static final int MAXIMUM_CONTACTS = 256;

  /**
   * Replaced whole on each refresh and never mutated, so a reader always sees a complete snapshot;
   * the remaining fields are used only from tick().
   */
  private volatile Snapshot snapshot = Snapshot.EMPTY;
  /**
   * Compared by identity to detect a level change, which forces an immediate refresh.
   */
  private ClientLevel observedLevel;
  private int ticksUntilRefresh;
  private long refreshes;
  private long scannedEntities;
  private long droppedByLimit;

  public void tick(final Minecraft client, final CartographerConfig config) {
    // Clearing resets the snapshot and schedule but keeps the cumulative counters.
    if (client.level == null || client.player == null || !config.fairPlay().entityRadarEnabled()) {
      this.clear();
      return;
    }
    if (this.observedLevel != client.level) {
      this.observedLevel = client.level;
      this.ticksUntilRefresh = 0;
    }
    // Post-decrement means a refresh runs when the counter has reached zero. At 4 updates per
    // second the counter is set to 20/4 − 1 = 4, so every fifth tick refreshes; rates above 20
    // give 0, which refreshes every tick.
    if (this.ticksUntilRefresh-- > 0) {
      return;
    }
    final int updatesPerSecond = config.updateRates().radarUpdatesPerSecond();
    this.ticksUntilRefresh = Math.max(0, (20 / updatesPerSecond) - 1);
    final String dimension = client.level.dimension().identifier().toString();
    final TerrainMapLayer observerLayer = CaveLayerSelector.classify(
        client.level,
        client.player.getX(),
        client.player.getY(),
        client.player.getEyeY(),
        client.player.getZ());
    // scanned counts every entity visited, including those skipped below.
    final var candidates = new ArrayList<MapMarker>();
    int scanned = 0;
    for (final Entity entity : client.level.entitiesForRendering()) {
      scanned++;
      if (entity == client.player || !entity.isAlive()) {
        continue;
      }
      final TerrainMapLayer entityLayer = CaveLayerSelector.classify(
          client.level, entity.getX(), entity.getY(), entity.getEyeY(), entity.getZ());
      if (!EntityRadarPolicy.sameNavigationLayer(observerLayer, entityLayer)) {
        continue;
      }
      final MapMarker marker = marker(entity, dimension, client.player);
      if (marker != null) {
        candidates.add(marker);
      }
    }
    final List<MapMarker> contacts = EntityRadarPolicy.nearestVisible(
        candidates,
        config.fairPlay(),
        dimension,
        client.player.getX(),
        client.player.getZ(),
        MAXIMUM_RANGE_BLOCKS,
        MAXIMUM_CONTACTS);
    this.refreshes++;
    this.scannedEntities += scanned;
    // Counts every candidate the policy removed, whether by dimension, category, range or the
    // contact cap.
    this.droppedByLimit += Math.max(0, candidates.size() - contacts.size());
    // The generation equals the refresh count, so it increases with each published snapshot.
    this.snapshot = new Snapshot(dimension, contacts, this.refreshes);
  }

  public Snapshot snapshot() {
    return this.snapshot;
  }

  public Stats stats() {
    return new Stats(
        this.refreshes, this.scannedEntities, this.droppedByLimit, this.snapshot.contacts().size());
  }

  private void clear() {
    this.observedLevel = null;
    this.ticksUntilRefresh = 0;
    this.snapshot = Snapshot.EMPTY;
  }

  /**
   * Checks run in order and the first match wins. Players and items are checked first; among mobs,
   * bosses come before the observer's own pets, and pets come before the Enemy and NeutralMob
   * checks. Pets owned by others fall through to the later mob checks. Entities that are not
   * players, items or mobs produce no marker.
   */
  private static MapMarker marker(
      final Entity entity, final String dimension, final Player observer) {
    final MarkerType type;
    final String icon;
    final int color;
    if (entity instanceof Player) {
      type = MarkerType.PLAYER;
      icon = "radar/player";
      color = 0x64D4CB;
    } else if (entity instanceof ItemEntity) {
      type = MarkerType.DROPPED_ITEM;
      icon = "radar/item";
      color = 0xF2E7CB;
    } else if (entity instanceof Mob) {
      if (entity instanceof EnderDragon || entity instanceof WitherBoss) {
        type = MarkerType.BOSS;
        icon = "radar/boss";
        color = 0xD891FF;
      } else if (entity instanceof TamableAnimal tame && tame.isOwnedBy(observer)) {
        type = MarkerType.PARTY_MEMBER;
        icon = "radar/companion";
        color = 0x64D4CB;
      } else if (entity instanceof Enemy) {
        type = MarkerType.HOSTILE_ENTITY;
        icon = "radar/hostile";
        color = 0xFF695F;
      } else if (entity instanceof NeutralMob) {
        type = MarkerType.NEUTRAL_ENTITY;
        icon = "radar/neutral";
        color = 0xF0A65A;
      } else {
        type = MarkerType.PASSIVE_ENTITY;
        icon = "radar/passive";
        color = 0xD6B56B;
      }
    } else {
      return null;
    }
    // A blank name falls back to the type's constant name, and names are cut to the marker's
    // maximum length.
    String name = entity.getName().getString().trim();
    if (name.isEmpty()) {
      name = type.name();
    }
    if (name.length() > MapMarker.MAX_NAME_LENGTH) {
      name = name.substring(0, MapMarker.MAX_NAME_LENGTH);
    }
    return new MapMarker(
        entity.getUUID(),
        type,
        icon,
        color,
        name,
        entity.getX(),
        entity.getY(),
        entity.getZ(),
        dimension,
        true,
        false);
  }

  public record Snapshot(String dimensionId, List<MapMarker> contacts, long generation) {
    /**
     * Uses the non-blank id "none" because the constructor rejects blank ids.
     */
    private static final Snapshot EMPTY = new Snapshot("none", List.of(), 0L);

    public Snapshot {
      if (dimensionId == null
          || dimensionId.isBlank()
          || contacts == null
          || generation < 0L) {
        throw new IllegalArgumentException("invalid entity radar snapshot");
      }
      // Copied so later changes to the caller's list do not alter a published snapshot.
      contacts = List.copyOf(contacts);
    }
  }

  public record Stats(long refreshes, long scannedEntities, long droppedByLimit, int contacts) {}
}
