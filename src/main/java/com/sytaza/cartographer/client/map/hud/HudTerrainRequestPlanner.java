/*
 * Turns a HUD centre and blocks-per-pixel zoom into a region request at a whole-number
 * blocks-per-pixel scale, then turns the matching snapshot into a fixed 192 by 192 frame. plan
 * clamps the zoom, picks the smallest integer scale at or above it, and sizes a square source
 * raster to cover the HUD's span. finish checks that the snapshot was made for that exact request,
 * copies or nearest-neighbour resamples it into the frame, and paints a checkerboard over pixels
 * that are still unknown. Plan carries the geometry between the two calls, so finish must get the
 * plan whose request produced the snapshot.
 */
package com.sytaza.cartographer.client.map.hud;

import com.sytaza.cartographer.client.map.cache.MapRegionRequest;
import com.sytaza.cartographer.client.map.cache.MapRegionSnapshot;
import com.sytaza.cartographer.client.map.cache.TerrainMapLayer;
import com.sytaza.cartographer.client.map.cache.TerrainRasterStyle;

import java.util.BitSet;
import java.util.Objects;

/** Maps a HUD blocks-per-pixel zoom to an integrally scaled native-block request. */
public final class HudTerrainRequestPlanner {
    public static final double MIN_ZOOM = 0.25;
    public static final double MAX_ZOOM = 8.0;

    /**
     * Example: zoom 2.5 gives integral scale 3 and source scale 0.833…, so the radius is ceil(96 ×
     * 0.833…) = 80, giving a 161-pixel side and a 240-block half span. The request therefore
     * starts 240 blocks below the centre on both axes. Zoom 3 instead gives scale 3, source scale
     * 1 and the full 192-pixel side.
     */
    public Plan plan(int centerBlockX, int centerBlockZ, double requestedZoom) {
        // NaN or infinite zoom is rejected before clamping, because Math.clamp would pass NaN
        // through.
        if (!Double.isFinite(requestedZoom)) {
            throw new IllegalArgumentException("zoom must be finite");
        }
        double zoom = Math.clamp(requestedZoom, MIN_ZOOM, MAX_ZOOM);
        // A zoom below 1 still uses scale 1, so the source scale then equals the zoom, e.g. 0.25.
        int integralScale = Math.max(1, (int)Math.ceil(zoom));
        // This is always in (0, 1]: the fraction of a source pixel that each HUD pixel advances.
        double sourceScale = zoom / integralScale;
        // When source pixels are finer than needed, only a radius of 96 × sourceScale pixels
        // around the centre is fetched, and never less than 1.
        int sourceRadius = sourceScale < 1.0
            ? Math.max(1, (int)Math.ceil(96.0 * sourceScale))
            : 96;
        int sourceSide = sourceScale < 1.0
            ? Math.addExact(Math.multiplyExact(sourceRadius, 2), 1)
            : 192;
        // The exact-arithmetic calls throw ArithmeticException instead of wrapping when the centre
        // is near either end of the int range.
        int sourceHalfSpanBlocks = Math.multiplyExact(sourceRadius, integralScale);
        MapRegionRequest request = new MapRegionRequest(
            Math.subtractExact(centerBlockX, sourceHalfSpanBlocks),
            Math.subtractExact(centerBlockZ, sourceHalfSpanBlocks),
            sourceSide,
            sourceSide,
            integralScale,
            TerrainRasterStyle.MINIMAP.unexploredDarkArgb()
        );
        return new Plan(centerBlockX, centerBlockZ, zoom, sourceScale, request);
    }

    public HudTerrainFrame finish(Plan plan, MapRegionSnapshot snapshot) {
        return finish(plan, snapshot, TerrainMapLayer.SURFACE);
    }

    public HudTerrainFrame finish(Plan plan, MapRegionSnapshot snapshot, TerrainMapLayer layer) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(layer, "layer");
        // Rejects a snapshot whose request differs, such as one fetched for an earlier plan,
        // because both copy paths below assume the plan's origin, size and scale.
        if (!plan.request().equals(snapshot.request())) {
            throw new IllegalArgumentException("terrain response geometry does not match its HUD plan");
        }
        int[] argb = snapshot.argb();
        BitSet known = snapshot.known();
        // 192 × 192 HUD pixels.
        int[] output = new int[36864];
        BitSet outputKnown = new BitSet(output.length);
        if (!plan.requiresResampling()) {
            // Direct path: the source is already 192 pixels wide at source scale 1, so its first
            // 36864 values map one to one.
            System.arraycopy(argb, 0, output, 0, output.length);
            outputKnown.or(known);
        } else {
            resampleNearest(plan, argb, known, output, outputKnown);
        }
        // Runs after either path, so unknown pixels show the checkerboard whatever colour the
        // source held there.
        restyleUnexploredOutput(plan, output, outputKnown);
        return new HudTerrainFrame(
            snapshot.identity(),
            snapshot.identityGeneration(),
            snapshot.contentGeneration(),
            layer,
            plan.centerBlockX(),
            plan.centerBlockZ(),
            plan.zoom(),
            plan.request().blocksPerPixel(),
            output,
            outputKnown
        );
    }

    // Paints a world-anchored checkerboard over unexplored pixels; known pixels are left untouched.
    private static void restyleUnexploredOutput(Plan plan, int[] output, BitSet known) {
        TerrainRasterStyle style = TerrainRasterStyle.MINIMAP;
        // Each checker square spans checkerSizePixels HUD pixels, converted to blocks so that
        // squares stay fixed to world coordinates while the centre moves.
        final double checkerSpanBlocks = style.checkerSizePixels() * plan.zoom();
        final int center = 96;
        for (int py = 0; py < 192; py++) {
            double worldZ = plan.centerBlockZ() + (py - center) * plan.zoom();
            // Flooring rather than truncating keeps cells the same size on both sides of zero.
            long checkerZ = (long)Math.floor(worldZ / checkerSpanBlocks);
            int row = py * 192;
            for (int px = 0; px < 192; px++) {
                int index = row + px;
                if (known.get(index)) {
                    continue;
                }
                double worldX = plan.centerBlockX() + (px - center) * plan.zoom();
                long checkerX = (long)Math.floor(worldX / checkerSpanBlocks);
                // The parity of the two cell indices alternates dark and light.
                output[index] = ((checkerX + checkerZ) & 1L) == 0L
                    ? style.unexploredDarkArgb()
                    : style.unexploredLightArgb();
            }
        }
    }

    private static void resampleNearest(
        Plan plan,
        int[] sourceRgb,
        BitSet sourceKnown,
        int[] targetRgb,
        BitSet targetKnown
    ) {
        // Example: a 97-pixel source has centre 48. At source scale 0.5, HUD column 0 reads 48 −
        // 96 × 0.5 = 0, and column 191 reads round(95.5) = 96.
        final int sourceSize = plan.request().widthPixels();
        final int sourceCenter = sourceSize / 2;
        final int targetCenter = 96;
        for (int py = 0; py < 192; py++) {
            // Clamping keeps edge rounding inside the source raster.
            int sourceY = Math.clamp((int)Math.round(
                sourceCenter + (py - targetCenter) * plan.sourceScale()
            ), 0, sourceSize - 1);
            int sourceRow = sourceY * sourceSize;
            int targetRow = py * 192;
            for (int px = 0; px < 192; px++) {
                int sourceX = Math.clamp((int)Math.round(
                    sourceCenter + (px - targetCenter) * plan.sourceScale()
                ), 0, sourceSize - 1);
                int source = sourceRow + sourceX;
                int target = targetRow + px;
                targetRgb[target] = sourceRgb[source];
                // A target pixel is known only when the source pixel it copies is known.
                if (sourceKnown.get(source)) {
                    targetKnown.set(target);
                }
            }
        }
    }

    public record Plan(
        int centerBlockX,
        int centerBlockZ,
        double zoom,
        double sourceScale,
        MapRegionRequest request
    ) {
        /**
         * Rejects non-positive or non-finite scales and any source scale above 1. It also requires
         * a square request, because resampling uses one width for both axes.
         */
        public Plan {
            Objects.requireNonNull(request, "request");
            if (!Double.isFinite(zoom) || zoom <= 0.0
                || !Double.isFinite(sourceScale) || sourceScale <= 0.0
                || sourceScale > 1.0
            ) {
                throw new IllegalArgumentException("invalid HUD terrain plan scale");
            }
            if (request.widthPixels() != request.heightPixels()) {
                throw new IllegalArgumentException("HUD terrain source must be square");
            }
        }

        /**
         * This is false only for a 192-pixel source at exactly scale 1, the case that finish
         * copies directly.
         */
        public boolean requiresResampling() {
            return request.widthPixels() != 192
                || Double.compare(sourceScale, 1.0) != 0;
        }
    }
}
