/*
 * Turns a listing JSON object into display text for a sports card and adds it to a column.
 * competition prefers keyword hits in the title and competition text over the categories array.
 * status compares start and end against a given time and notes replay wording. time formats the
 * start in South African time. add assembles them into a sideways-scrolling label row plus a time
 * line.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Status, competition and start-time labels for Sports cards, derived from listing fields. */
final class SportsCardInfo {
    /**
     * Keyword tests run in order and the first hit wins, so text naming both "premier league" and
     * "champions league" yields PREMIER LEAGUE.
     */
    static String competition(JSONObject item) {
        String text = (item.optString("title") + " " + item.optString("competition")).toLowerCase(Locale.ROOT);
        // String.matches must match the whole string, hence the leading and trailing .*; \b stops
        // "epl" matching inside a longer word.
        if (text.matches(".*(premier league|\\bepl\\b).*")) return "PREMIER LEAGUE";
        if (text.contains("champions league")) return "CHAMPIONS LEAGUE";
        if (text.contains("six nations")) return "SIX NATIONS";
        if (text.contains("united rugby") || text.matches(".*\\burc\\b.*")) return "UNITED RUGBY";
        if (text.contains("springbok")) return "SPRINGBOKS · RUGBY";
        if (text.contains("international cricket") || text.matches(".*\\b(icc|odi|t20i)\\b.*")) return "INTERNATIONAL CRICKET";
        JSONArray categories = item.optJSONArray("categories");
        String[] wanted = {"premier-league", "springboks", "international-cricket", "football", "rugby", "cricket", "tennis", "motorsport", "basketball", "golf"};
        // Priority follows the wanted array, not the item's own order: categories
        // ["rugby","springboks"] returns SPRINGBOKS. A hyphen becomes a space, so
        // "international-cricket" becomes INTERNATIONAL CRICKET.
        for (String category : wanted) for (int i = 0; categories != null && i < categories.length(); i++) if (category.equals(categories.optString(i))) return category.replace('-', ' ').toUpperCase(Locale.ROOT);
        return "SPORTS COVERAGE";
    }

    static String status(JSONObject item, long now) {
        long start = item.optLong("start");
        long end = item.optLong("end");
        // optLong gives 0 for a missing start, so items without usable times, or with end not
        // after start, never reach the time checks.
        if (start <= 0 || end <= start) return "SCHEDULE UNAVAILABLE";
        String text = (item.optString("title") + " " + item.optString("description")).toLowerCase(Locale.ROOT);
        boolean replay = text.matches(".*\\b(replay|highlights|classic|review|repeat|best of)\\b.*");
        if (start > now) return replay ? "UPCOMING REPLAY" : "UPCOMING";
        // The interval is half-open: at now == end the item counts as ended. With start 1000, end
        // 2000, now 1500 and no replay word, the live flag alone picks between the last two
        // labels.
        if (end <= now) return replay ? "REPLAY · ENDED" : "ENDED";
        if (replay) return "REPLAY / HIGHLIGHTS";
        // Live is taken from the listing's own flag.
        return item.optBoolean("live") ? "LIVE · SOURCE LABEL" : "ON AIR · LIVE UNCONFIRMED";
    }

    static String time(JSONObject item) {
        long start = item.optLong("start");
        if (start <= 0) return "Start time unavailable";
        // The English locale keeps day and month names the same whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy · HH:mm", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
        return format.format(new Date(item.optLong("start"))) + " SAST";
    }

    static void add(Activity activity, LinearLayout column, JSONObject item, boolean spoilerFree) {
        String status = status(item, System.currentTimeMillis());
        LinearLayout meta = new LinearLayout(activity);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        // The two live-case status strings are shortened for the badge. Only "LIVE · SOURCE LABEL"
        // starts with LIVE and gets the green colour.
        TextView badge = NovaStyle.text(activity, status
                .replace("LIVE · SOURCE LABEL", "LISTED LIVE")
                .replace("ON AIR · LIVE UNCONFIRMED", "ON AIR"), 11,
                status.startsWith("LIVE") ? 0xffc9e0b0 : NovaStyle.GOLD, true);
        badge.setPadding(NovaStyle.dp(activity, 8), NovaStyle.dp(activity, 6), NovaStyle.dp(activity, 8), NovaStyle.dp(activity, 6));
        badge.setBackground(NovaStyle.panel(activity, 0xff000000, 0xff655330, 5));
        meta.addView(badge);
        // Spoiler-free cards omit the competition label and use a generic description.
        if (!spoilerFree) {
            TextView league = NovaStyle.text(activity, competition(item), 11, NovaStyle.LIGHT, true);
            league.setPadding(NovaStyle.dp(activity, 12), 0, 0, 0);
            meta.addView(league);
        }
        // The label row scrolls sideways instead of wrapping.
        HorizontalScrollView scrollable = new HorizontalScrollView(activity);
        scrollable.setHorizontalScrollBarEnabled(false);
        scrollable.addView(meta);
        column.addView(scrollable);
        TextView when = NovaStyle.text(activity, time(item), 13, NovaStyle.MUTED, false);
        when.setPadding(0, NovaStyle.dp(activity, 9), 0, NovaStyle.dp(activity, 8));
        column.addView(when);
        // The content description keeps the full status string, not the shortened badge text, and
        // hides the title in spoiler-free mode.
        column.setContentDescription((spoilerFree ? "Sports coverage" : item.optString("title")) + " · " + status + " · " + time(item));
    }
}
