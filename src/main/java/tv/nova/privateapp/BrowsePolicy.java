/*
 * Reads browse-speed flags from a settings object, where fast browsing overrides the others by
 * disabling previews and forcing reduced motion. Missing keys default to off, except prebuffer and
 * autoPreview, which default to on.
 */
package tv.nova.privateapp;

import org.json.JSONObject;

/** Browse-speed preferences read from local settings. */
final class BrowsePolicy {
    static boolean fast(JSONObject local) {
        return local.optBoolean("fastBrowsing", false);
    }

    static boolean prepare(JSONObject local) {
        return local.optBoolean("prebuffer", true);
    }

    static boolean previews(JSONObject local) {
        return !fast(local) && local.optBoolean("autoPreview", true);
    }

    static boolean reduced(JSONObject local) {
        return fast(local) || local.optBoolean("reducedMotion", false);
    }

    /**
     * Returns a copy with the fast-browsing overrides written in. Any failure yields an empty
     * object instead of an exception.
     */
    static JSONObject effective(JSONObject local) {
        try {
            JSONObject result = new JSONObject(local.toString());
            if (fast(local)) {
                result.put("autoPreview", false).put("reducedMotion", true)
                        .put("ambientGlow", false);
            }
            return result;
        } catch (Exception exception) {
            return new JSONObject();
        }
    }
}
