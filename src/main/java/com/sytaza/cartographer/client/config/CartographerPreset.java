/*
 * Defines four named bundles of settings, each one turning a given config into an adjusted copy by
 * chaining with-methods on it. HIGH_VISIBILITY and LOW_IMPACT change layout, display and
 * performance settings, while STREAMING_PRIVACY and STRICT_FAIR_PLAY turn off fair-play features.
 * Settings a preset does not touch are passed through from the source, so applying several presets
 * in turn builds on the earlier ones.
 */
package com.sytaza.cartographer.client.config;

import java.util.EnumSet;
import java.util.Objects;

/** Built-in coordinated settings bundles derived from a source config. */
public enum CartographerPreset {
	HIGH_VISIBILITY {
		@Override
		public CartographerConfig apply(CartographerConfig source) {
			CartographerConfig config = require(source);
			// Works on a fresh copy so adding chips never changes the set held by the source
			// config.
			EnumSet<CartographerConfig.InfoChip> chips = copyChips(config);
			chips.addAll(EnumSet.of(CartographerConfig.InfoChip.COORDINATES,
					CartographerConfig.InfoChip.ELEVATION, CartographerConfig.InfoChip.DIRECTION,
					CartographerConfig.InfoChip.LIGHT_LEVEL));
			CartographerConfig.HudSettings hud = config.hud();
			return config.withMinimapEnabled(true)
					.withShape(CartographerConfig.MinimapShape.SQUARE)
					.withOrientation(CartographerConfig.MapOrientation.NORTH_UP)
					.withTheme(CartographerConfig.VisualTheme.HIGH_CONTRAST)
					.withSizePreset(CartographerConfig.MinimapSize.MEDIUM)
					.withHud(new CartographerConfig.HudSettings(hud.anchor(), hud.offsetX(),
							hud.offsetY(), Math.max(1.2D, hud.scale()), 1.0D))
					.withInfoChips(chips);
		}
	},
	STREAMING_PRIVACY {
		@Override
		public CartographerConfig apply(CartographerConfig source) {
			CartographerConfig config = require(source);
			EnumSet<CartographerConfig.InfoChip> chips = copyChips(config);
			// Only coordinates are hidden; every other chip the user had stays enabled.
			chips.remove(CartographerConfig.InfoChip.COORDINATES);
			CartographerConfig.FairPlaySettings fair = config.fairPlay();
			return config.withInfoChips(chips)
					.withFairPlay(new CartographerConfig.FairPlaySettings(
							fair.caveMappingEnabled(), false, false, false, false));
		}
	},
	STRICT_FAIR_PLAY {
		@Override
		public CartographerConfig apply(CartographerConfig source) {
			// Turns off all five fair-play features, including cave mapping, and changes nothing
			// else.
			return require(source).withFairPlay(new CartographerConfig.FairPlaySettings(
					false, false, false, false, false));
		}
	},
	LOW_IMPACT {
		@Override
		public CartographerConfig apply(CartographerConfig source) {
			CartographerConfig config = require(source);
			CartographerConfig.FairPlaySettings fair = config.fairPlay();
			return config.withMinimapEnabled(true)
					.withSizePreset(CartographerConfig.MinimapSize.SMALL)
					.withZoomLevel(2.0D)
					.withQualityPreset(CartographerConfig.QualityPreset.PERFORMANCE)
					.withUpdateRates(new CartographerConfig.UpdateRates(5, 2))
					.withFairPlay(new CartographerConfig.FairPlaySettings(fair.caveMappingEnabled(),
							false, false, false, fair.waypointSharingEnabled()));
		}
	};

	/** @return a configuration derived from {@code source} with this preset applied. */
	public abstract CartographerConfig apply(CartographerConfig source);

	private static CartographerConfig require(CartographerConfig source) {
		return Objects.requireNonNull(source, "source");
	}

	/**
	 * Uses noneOf plus addAll rather than EnumSet.copyOf, which would throw when the source set is
	 * empty and not an EnumSet.
	 */
	private static EnumSet<CartographerConfig.InfoChip> copyChips(CartographerConfig source) {
		EnumSet<CartographerConfig.InfoChip> result =
				EnumSet.noneOf(CartographerConfig.InfoChip.class);
		result.addAll(source.infoChips());
		return result;
	}
}
