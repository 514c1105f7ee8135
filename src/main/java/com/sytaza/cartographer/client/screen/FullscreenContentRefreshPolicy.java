/*
 * Decides whether the fullscreen map should fetch newer content than the region it is currently
 * showing.
 */
package com.sytaza.cartographer.client.screen;

public final class FullscreenContentRefreshPolicy {
    private FullscreenContentRefreshPolicy() {
    }

    public static boolean shouldSchedule(
        long availableGeneration,
        long displayedGeneration,
        boolean requestInFlight,
        boolean viewRequestOutstanding
    ) {
        // A negative displayed generation never schedules; for example available 5, displayed 3
        // and both flags false gives true.
        return displayedGeneration >= 0L
            && availableGeneration > displayedGeneration
            && !requestInFlight
            && !viewRequestOutstanding;
    }
}
