/*
 * Builds two-team fixture artwork for an item, either as compact badges (create) or as a poster
 * card (poster). It gets the two team names from the title, or for poster from homeTeam/awayTeam
 * fields, and guesses the sport from the item's text. Each team is looked up by normalised alias
 * in a bundled JSON catalogue, and the matching asset is decoded into a size-limited bitmap. When
 * no badge is found, the team's initials are shown instead. The catalogue is loaded once and
 * shared, and decoded bitmaps live in two LRU caches: one counts entries, the other counts
 * kilobytes.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline match-card art built from the bundled team badge catalogue; unmatched teams get initials. */
final class MatchBadges {
  /**
   * Holds up to 32 small badge bitmaps keyed by slug; with the default sizeOf the limit counts
   * entries, not bytes.
   */
  private static final LruCache<String, Bitmap> images = new LruCache<>(32);
  /**
   * Filled once by catalogue() and never reset, so a failed asset read leaves an empty array for
   * the rest of the process.
   */
  private static JSONArray catalogue;

  /**
   * Reduces a name to a comparable key: NFKD splits accented letters so their combining marks can
   * be stripped, then it lowercases, spells "&" as "and" and collapses every other
   * non-alphanumeric run to one space; "Atlético & Co." becomes "atletico and co".
   */
  static String key(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFKD).replaceAll("[\\u0300-\\u036f]", "").toLowerCase(Locale.ROOT).replace("&", " and ").replaceAll("[^a-z0-9]+", " ").trim();
  }

  /**
   * Synchronized so concurrent first calls read the asset only once; any read or parse failure
   * caches an empty array, so lookups then simply match nothing.
   */
  static synchronized JSONArray catalogue(Activity activity) {
    if (catalogue != null) return catalogue;
    try (InputStream stream = activity.getAssets().open("team-badges.json")) {
      catalogue = new JSONArray(new String(NovaApi.bytes(stream, 200000), "UTF-8"));
    } catch (Exception ignored) { catalogue = new JSONArray(); }
    return catalogue;
  }

  static String sport(JSONObject item) {
    // Joins title, description, competition, sport and the categories array into one lowercase
    // string; a missing categories array contributes the text "null".
    String text = (item.optString("title") + " " + item.optString("description") + " " + item.optString("competition") + " " + item.optString("sport") + " " + item.optJSONArray("categories")).toLowerCase(Locale.ROOT);
    // Tests run in order cricket, rugby, football and the first hit wins, so "Proteas v All Blacks
    // XI" counts as cricket; an empty result means unknown, which find treats as no sport filter.
    if (text.matches(".*(cricket|\\bicc\\b|\\bodi\\b|\\bt20i?\\b|proteas|black ?caps).*")) return "cricket";
    if (text.matches(".*(rugby|springboks?|all blacks|wallabies|six nations|\\burc\\b).*")) return "rugby";
    if (text.matches(".*(football|soccer|premier.league|champions.league|\\bepl\\b).*")) return "football";
    return "";
  }

  /**
   * Returns the single catalogue entry with any alias whose key equals the team's key, restricted
   * to the given sport unless it is empty; returns null when nothing or more than one entry
   * matches.
   */
  static JSONObject find(Activity activity, String team, String sport) {
    String wanted = key(team); JSONArray values = catalogue(activity); JSONObject match = null;
    for (int i = 0; i < values.length(); i++) {
      JSONObject candidate = values.optJSONObject(i); if (!sport.isEmpty() && !sport.equals(candidate.optString("sport"))) continue;
      JSONArray aliases = candidate.optJSONArray("aliases"); boolean found = false;
      for (int j = 0; aliases != null && j < aliases.length(); j++) if (wanted.equals(key(aliases.optString(j)))) found = true;
      // An alias shared by several entries is ambiguous, so no badge is chosen.
      if (found) { if (match != null) return null; match = candidate; }
    }
    return match;
  }

  static String[] teams(String title) {
    // Drops a leading "Live", "Live:" or "Live -" prefix, case-insensitively, and caps the text at
    // 220 characters before splitting.
    String cleaned = title.replaceFirst("^\\s*(?i)live\\b\\s*[:\\-]?\\s*", "");
    if (cleaned.length() > 220) cleaned = cleaned.substring(0, 220);
    // Splits only at the first whitespace-surrounded "v", "v.", "vs", "vs." or "versus", so
    // further separators stay in the away part.
    String[] parts = cleaned.split("(?i)\\s+(?:v\\.?|vs\\.?|versus)\\s+", 2);
    if (parts.length != 2) return new String[0];
    // Keeps the home part after its last colon and trims the away part of a trailing "| ..." tail,
    // a closing parenthesised group, or a dash followed by live, a competition or highlights
    // wording; "Premier League: Arsenal vs Chelsea (Sky)" yields "Arsenal" and "Chelsea".
    parts[0] = parts[0].substring(parts[0].lastIndexOf(':') + 1).trim();
    parts[1] = parts[1].replaceFirst("(?i)\\s*(?:\\|.*|\\([^)]*\\)|[-\u2013\u2014]\\s*(?:live|premier league|rugby|cricket|football|highlights).*)$", "").trim();
    // Rejects a side shorter than 2 or longer than 90 characters by returning an empty array,
    // which callers take as "not a fixture".
    return parts[0].length() < 2 || parts[1].length() < 2 || parts[0].length() > 90 || parts[1].length() > 90 ? new String[0] : parts;
  }

  /**
   * Decodes the slug's PNG badge, caching only successful results, so a missing asset returns null
   * and is looked up again on the next call.
   */
  static Bitmap image(Activity activity, String slug) {
    Bitmap existing = images.get(slug); if (existing != null) return existing;
    try (InputStream stream = activity.getAssets().open("team-badges/" + slug + ".png")) {
      byte[] bytes = NovaApi.bytes(stream, 500000);
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      // Doubles the power-of-two sample size until both sides fit within 160 px; a 600×600 badge
      // goes 600, 300, 150, so sample 4 decodes at about 150×150.
      int sample = 1; while (bounds.outWidth / sample > 160 || bounds.outHeight / sample > 160) sample *= 2;
      bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bitmap != null) images.put(slug, bitmap);
      return bitmap;
    } catch (Exception ignored) { return null; }
  }

  /**
   * Limited to 8192 KB, because sizeOf reports each bitmap in kilobytes, with a minimum of 1 so
   * every entry counts.
   */
  private static final LruCache<String, Bitmap> posters = new LruCache<String, Bitmap>(8192) {
    protected int sizeOf(String key, Bitmap value) { return Math.max(1, value.getByteCount() / 1024); }
  };

  /**
   * Decodes the high-resolution WebP for poster use, and falls back to the small PNG through
   * image() when the asset is missing or anything fails.
   */
  static Bitmap posterImage(Activity activity, String slug) {
    Bitmap existing = posters.get(slug); if (existing != null) return existing;
    try (InputStream stream = activity.getAssets().open("team-badges/hd/" + slug + ".webp")) {
      byte[] bytes = NovaApi.bytes(stream, 1500000);
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      int sample = 1, target = Math.min(384, NovaStyle.dp(activity, 112));
      while (bounds.outWidth / (sample * 2) >= target && bounds.outHeight / (sample * 2) >= target) sample *= 2;
      bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bitmap != null) posters.put(slug, bitmap);
      return bitmap;
    } catch (Exception ignored) { return image(activity, slug); }
  }

  /**
   * Like key but also removes standalone "fc", "f c", "afc" or "a f c" tokens, so "AFC
   * Bournemouth" and "Bournemouth" both give "bournemouth".
   */
  static String clubKey(String value) { return key(value).replaceAll("\\b(?:f\\s?c|a\\s?f\\s?c)\\b", "").replaceAll("\\s+", " ").trim(); }
  /**
   * Tries the exact alias match first; only for football does it retry with club keys on both
   * sides, under the same one-match-only rule.
   */
  static JSONObject posterBadge(Activity activity, String team, String sport) {
    JSONObject exact = find(activity, team, sport);
    if (exact != null || !"football".equals(sport)) return exact;
    JSONArray values = catalogue(activity); JSONObject match = null; String wanted = clubKey(team);
    for (int i = 0; i < values.length(); i++) {
      JSONObject candidate = values.optJSONObject(i); if (!sport.equals(candidate.optString("sport"))) continue;
      JSONArray aliases = candidate.optJSONArray("aliases"); boolean found = false;
      for (int j = 0; aliases != null && j < aliases.length(); j++) if (wanted.equals(clubKey(aliases.optString(j)))) found = true;
      if (found) { if (match != null) return null; match = candidate; }
    }
    return match;
  }

  /** Poster-scale fixture card; returns null when the item does not name two teams. */
  static LinearLayout poster(Activity activity, JSONObject item) {
    // Uses explicit homeTeam and awayTeam fields only when both exist, otherwise parses the title.
    String[] teams = item.has("homeTeam") && item.has("awayTeam") ? new String[] { item.optString("homeTeam"), item.optString("awayTeam") } : teams(item.optString("title"));
    if (teams.length != 2) return null; LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER); row.setPadding(NovaStyle.dp(activity, 6), NovaStyle.dp(activity, 12), NovaStyle.dp(activity, 6), NovaStyle.dp(activity, 10)); row.setTag("nova-fixture-art");
    row.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xff191306, 0xff000000 }));
    String sport = sport(item);
    for (int i = 0; i < 2; i++) {
      if (i > 0) { TextView versus = NovaStyle.text(activity, "VS", 12, NovaStyle.GOLD, true); versus.setPadding(NovaStyle.dp(activity, 10), 0, NovaStyle.dp(activity, 10), 0); row.addView(versus); }
      String team = teams[i]; LinearLayout side = new LinearLayout(activity); side.setOrientation(LinearLayout.VERTICAL);
      side.setGravity(Gravity.CENTER); JSONObject crest = posterBadge(activity, team, sport); Bitmap bitmap = crest == null ? null : posterImage(activity, crest.optString("key"));
      FrameLayout slot = new FrameLayout(activity); if (bitmap != null) {
        ImageView view = new StableArtwork(activity); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImageBitmap(bitmap);
        view.setTag("fixture-team-logo:" + crest.optString("key")); slot.addView(view, new FrameLayout.LayoutParams(-1, -1));
      } else {
        // Initials are the first letters of up to two whitespace-separated words: "Manchester
        // United" gives "MU", "Arsenal" gives "A".
        StringBuilder initials = new StringBuilder(); for (String token : team.split("\\s+")) if (!token.isEmpty() && initials.length() < 2) initials.append(token.substring(0, 1).toUpperCase(Locale.ROOT));
        TextView fallback = NovaStyle.text(activity, initials.toString(), 32, NovaStyle.GOLD, true); fallback.setGravity(Gravity.CENTER); fallback.setBackground(NovaStyle.panel(activity, 0xff080603, NovaStyle.GOLD, 20)); fallback.setTag("nova-fixture-monogram"); slot.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
      }
      side.addView(slot, new LinearLayout.LayoutParams(NovaStyle.dp(activity, 96), NovaStyle.dp(activity, 96)));
      TextView label = NovaStyle.text(activity, team, 14, NovaStyle.LIGHT, true); label.setGravity(Gravity.CENTER); label.setMaxLines(2); label.setPadding(NovaStyle.dp(activity, 4), NovaStyle.dp(activity, 10), NovaStyle.dp(activity, 4), 0); side.addView(label);
      if (bitmap == null) side.addView(NovaStyle.text(activity, "Generated team artwork", 10, NovaStyle.GOLD, false));
      // Weight 1 with zero width gives both team columns equal space on either side of the VS
      // label.
      side.setContentDescription(team + (bitmap == null ? " \u00b7 generated team monogram" : " \u00b7 team artwork")); row.addView(side, new LinearLayout.LayoutParams(0, -2, 1)); }
    return row;
  }

  /**
   * Overload for callers with only a title; sport detection then sees only what that object
   * carries.
   */
  static LinearLayout create(Activity activity, String title) {
    return create(activity, NovaApi.json("title", title));
  }

  /**
   * Unlike poster, always parses the title and uses the exact-alias find and the small PNG cache.
   */
  static LinearLayout create(Activity activity, JSONObject item) {
    String title = item.optString("title");
    String[] teams = teams(title);
    if (teams.length != 2) return null;
    String sport = sport(item); LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER); row.setTag("nova-team-badges"); row.setFocusable(false);
    for (String team : teams) {
      LinearLayout entry = new LinearLayout(activity); entry.setOrientation(LinearLayout.VERTICAL); entry.setGravity(Gravity.CENTER);
      JSONObject badge = find(activity, team, sport); Bitmap bitmap = badge == null ? null : image(activity, badge.optString("key"));
      FrameLayout slot = new FrameLayout(activity); slot.setPadding(NovaStyle.dp(activity, 8), NovaStyle.dp(activity, 8), NovaStyle.dp(activity, 8), NovaStyle.dp(activity, 8));
      slot.setBackground(NovaStyle.panel(activity, 0xff000000, 0xff6e5d36, 13));
      if (bitmap != null) {
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageBitmap(bitmap); image.setTag("team-badge:" + badge.optString("key"));
        slot.addView(image, new FrameLayout.LayoutParams(-1, -1));
      } else {
        StringBuilder initials = new StringBuilder();
        for (String word : team.split("\\s+")) if (!word.isEmpty() && initials.length() < 2) initials.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
        TextView fallback = NovaStyle.text(activity, initials.toString(), 23, NovaStyle.GOLD, true); fallback.setGravity(Gravity.CENTER); fallback.setTag("team-badge-fallback");
        slot.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
      }
      entry.addView(slot, new LinearLayout.LayoutParams(NovaStyle.dp(activity, 80), NovaStyle.dp(activity, 80)));
      TextView name = NovaStyle.text(activity, team, 12, 0xffe3dac4, true); name.setGravity(Gravity.CENTER); name.setMaxLines(2); name.setPadding(NovaStyle.dp(activity, 4), NovaStyle.dp(activity, 8), NovaStyle.dp(activity, 4), 0);
      // The spoken description names the catalogue entry's kind, defaulting to "crest" when the
      // entry has none.
      entry.addView(name); entry.setContentDescription(team + (bitmap == null ? " \u00b7 initials" : " \u00b7 team " + badge.optString("kind", "crest")));
      entry.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(0, NovaStyle.dp(activity, 12), 0, NovaStyle.dp(activity, 12)); row.addView(entry, params);
    }
    return row;
  }
}
