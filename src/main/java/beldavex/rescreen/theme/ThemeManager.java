package beldavex.rescreen.theme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Colors, accents, and values that ease toward their targets over time, kept per key. */
public final class ThemeManager {
    private static final Map<String, Accent> ACCENTS = Map.of(
            "default", new Accent("default", 0xFF5B8DEF),
            "nice", new Accent("nice", 0xFF4CC38A),
            "calm", new Accent("calm", 0xFF56B6C2));
    /**
     * Values and colors are kept in separate maps, so the same key can drive one of each without
     * mixing a 1-slot state with a 4-slot one.
     */
    private static final Map<Integer, Eased> ANIMATED = new ConcurrentHashMap<>();
    private static final Map<Integer, Eased> ANIMATED_COLORS = new ConcurrentHashMap<>();

    private ThemeManager() {}

    /** The accent of that name, or the default one. */
    public static Accent getAccent(String name) {
        // Unknown names fall back to the default accent. A null name throws, because Map.of maps
        // reject null keys.
        return ACCENTS.getOrDefault(name, getDefaultAccent());
    }

    public static Accent getDefaultAccent() {
        return ACCENTS.get("default");
    }

    public static int getColor(ThemeColor color) {
        return switch (color) {
            case text -> 0xFFEEEEEE;
            case textDark -> 0xFF9A9A9A;
            case background -> 0xFF1E1F22;
            case surface -> 0xFF2B2D31;
            case border -> 0xFF3F4147;
        };
    }

    /**
     * The value kept under key, moved toward target; speed is the share of the distance covered
     * per 1/60 s. The first call for a key starts at the target.
     */
    public static float getAnimatedValue(int key, float target, double speed) {
        return ease(ANIMATED, key, new float[]{target}, speed)[0];
    }

    public static int getAnimatedValue(int key, int target, double speed) {
        return Math.round(getAnimatedValue(key, (float) target, speed));
    }

    /** The ARGB color kept under key, moved channel by channel toward target. */
    public static int getAnimatedColor(int key, int target) {
        // Alpha uses >>> so it stays in 0..255 and does not go negative. The other channels are
        // masked to 0..255. Colors always ease at speed 0.2.
        float[] channels = ease(ANIMATED_COLORS, key, new float[]{target >>> 24, (target >> 16) & 0xFF, (target >> 8) & 0xFF, target & 0xFF}, 0.2);
        return Math.round(channels[0]) << 24 | Math.round(channels[1]) << 16 | Math.round(channels[2]) << 8 | Math.round(channels[3]);
    }

    private static final class Eased {
        final float[] values;
        long lastNanos = System.nanoTime();

        Eased(float[] values) {
            // The target array is cloned, so later changes to the caller's array never alter the
            // stored state.
            this.values = values.clone();
        }
    }

    private static float[] ease(Map<Integer, Eased> store, int key, float[] target, double speed) {
        // A new key is seeded with the target, so its first call returns the target unchanged.
        Eased state = store.computeIfAbsent(key, k -> new Eased(target));
        // Locking on the per-key state keeps concurrent callers from interleaving the read and
        // update of the same values.
        synchronized (state) {
            long now = System.nanoTime();
            // This formula makes the easing independent of frame rate. For example, speed 0.3 over
            // 33.3 ms (two 1/60 s frames) covers 1 - 0.7^2 = 0.51 of the distance. Any speed of 1
            // or more jumps straight to the target.
            double share = 1 - Math.pow(1 - Math.min(1, speed), (now - state.lastNanos) / 16_666_667.0);
            state.lastNanos = now;
            for (int i = 0; i < target.length; i++) {
                state.values[i] += (float) ((target[i] - state.values[i]) * share);
                // Snapping within 0.01 lets the value reach the target exactly, instead of
                // approaching it forever.
                if (Math.abs(target[i] - state.values[i]) < 0.01f) state.values[i] = target[i];
            }
            // A copy is returned so callers cannot change the state outside the lock.
            return state.values.clone();
        }
    }
}
