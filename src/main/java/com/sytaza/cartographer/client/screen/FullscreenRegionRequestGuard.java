/*
 * Guards the fullscreen map against applying stale asynchronous results. A caller wraps each
 * request and its future with the revision that was current when it was sent. When the result
 * arrives, evaluate accepts it only if no newer revision has started and the region matches the
 * request and active identity exactly. cancel lets a superseded request be abandoned.
 */
package com.sytaza.cartographer.client.screen;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

final class FullscreenRegionRequestGuard {
    private FullscreenRegionRequestGuard() {
    }

    static Pending track(
        long revision,
        FullscreenMapSource.RegionRequest request,
        CompletableFuture<FullscreenMapSource.Region> future
    ) {
        return new Pending(revision, request, future);
    }

    static Disposition evaluate(
        Pending pending,
        long currentRevision,
        String activeIdentityToken,
        FullscreenMapSource.Region region
    ) {
        // A missing input or a revision that has moved on counts as a retry, never as an error.
        if (pending == null || region == null || pending.revision() != currentRevision) return Disposition.RETRY;
        FullscreenMapSource.RegionRequest expected = pending.request();
        // Geometry is compared field by field, so a region from another world, pack or layer, or
        // at another centre or scale, is rejected even when its revision matches.
        boolean exactMatch =
            Objects.equals(region.identityToken(), activeIdentityToken)
                && region.centerBlockX() == expected.centerBlockX()
                && region.centerBlockZ() == expected.centerBlockZ()
                && region.blocksPerPixel() == expected.blocksPerPixel()
                && region.width() == expected.width()
                && region.height() == expected.height();
        return exactMatch ? Disposition.ACCEPT : Disposition.RETRY;
    }

    static boolean cancel(Pending pending) {
        // Cancelling does not interrupt running work, and the call returns false for a null
        // pending or a future that has already completed.
        return pending != null && pending.future().cancel(false);
    }

    enum Disposition {ACCEPT, RETRY}

    record Pending(
        long revision,
        FullscreenMapSource.RegionRequest request,
        CompletableFuture<FullscreenMapSource.Region> future
    ) {
        Pending {
            request = Objects.requireNonNull(request, "request");
            future = Objects.requireNonNull(future, "future");
        }
    }
}
