/*
 * End-to-end checks, run on a landscape TV screen under Robolectric, of the title screens reached
 * past a details page: the movie versions chooser, the series episode page and its paging, the
 * hidden titles list and the accessible captions filter. Each test starts a signed-in Tv from
 * SignInTest.member(), moves by remote keys or a deep link, and asserts on the text that
 * Tv.screen() reads back. The failure message is always that screen text, so a failed run shows
 * what was on screen.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.host.Tv;

/** Area 3 past the details page: versions, the series page, hidden titles and the accessible filter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TitleTest {
    /**
     * Deep-links a listing the way the system delivers a link: %7C is the URL-encoded '|' joining
     * the sam source and the list id. The 1.5 s settle lets the details page load before a test
     * reaches for its buttons.
     */
    static void open(Tv tv, String listId) {
        tv.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nova://open/sam%7C" + listId)));
        tv.settle(1500);
    }

    @Test
    public void aMoviesVersionsAndASeriesEpisodesOpenFromTheirDetails() {
        Tv tv = member();
        open(tv, "provider:0b7a5c1e-9d42-4f3a-8e61-5c2d7f9a4b10:movies:1");
        reach(tv, "DPAD_RIGHT", "Versions");
        press(tv, "ENTER");
        tv.settle(800);
        assertTrue(tv.screen(), tv.screen().contains("Choose movie version") && tv.screen().contains("4K"));
        // Two BACKs close the version chooser and then the movie's details, so the series link
        // opens from the home screen.
        press(tv, "BACK", "BACK");
        open(tv, "series:1");
        reach(tv, "DPAD_RIGHT", "Episodes");
        press(tv, "ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("Lowveld Medics") && tv.screen().contains("S1"));
    }

    @Test
    public void aSeriesPageLoadsItsNextEpisodesOnceScrolledToItsEnd() {
        Tv tv = member();
        open(tv, "series:1");
        reach(tv, "DPAD_RIGHT", "Episodes");
        press(tv, "ENTER");
        tv.settle(1000);
        // At most 12 DOWN presses, stopping as soon as the second season's third episode appears,
        // which can only come from the next page loading; the assert after reports the screen when
        // it never does.
        for (int i = 0; i < 12 && !tv.screen().contains("S2 · E3"); i++) { tv.press("DPAD_DOWN"); tv.settle(300); }
        assertTrue(tv.screen(), tv.screen().contains("S2 · E3"));
    }

    @Test
    public void aSeriesPageReopenedAtItsSecondPageKeepsTheFirstPagesArt() {
        Tv tv = member();
        // Where choosing an episode on the series page's second page leaves it.
        tv.activity.getSharedPreferences("nova-series-navigation", 0).edit().putString("sam:series:1", "{\"page\":2,\"episode\":\"x\"}").commit();
        open(tv, "series:1");
        reach(tv, "DPAD_RIGHT", "Episodes");
        press(tv, "ENTER");
        // A longer settle, since the page opens at page 2 and the first page's art must load as
        // well.
        tv.settle(2000);
        LinearLayout body = tv.activity.living.body;
        // Only rows tagged "episode:" are checked: the image in each one's first child must be a
        // loaded bitmap rather than a placeholder.
        for (int i = 0; i < body.getChildCount(); i++) if (String.valueOf(body.getChildAt(i).getTag()).startsWith("episode:"))
            assertTrue(((ImageView) ((LinearLayout) body.getChildAt(i)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void hiddenTitlesListRestore() {
        Tv tv = member();
        press(tv, "DPAD_DOWN", "DPAD_LEFT");
        BrowseTest.navigate(tv, "More");
        press(tv, "ENTER");
        BrowseTest.navigate(tv, "Collections");
        press(tv, "ENTER");
        reach(tv, "DPAD_DOWN", "Hidden titles");
        press(tv, "ENTER");
        tv.settle(800);
        // Tv.screen() wraps button text in parentheses, so this matches the Restore button and not
        // the title alone.
        assertTrue(tv.screen(), tv.screen().contains("(Restore Double Shift)"));
        reach(tv, "DPAD_DOWN", "Restore Double Shift");
        tv.press("ENTER");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("No hidden titles."));
        tv.press("BACK");
        // Opens search directly, then types the title to check that the restored title is
        // searchable again.
        tv.activity.open("search");
        tv.settle(800);
        tv.type("double");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Double Shift"));
    }

    @Test
    public void theAccessibleFilterSearchesConfirmedCaptionsOnly() {
        Tv tv = member();
        press(tv, "MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        reach(tv, "DPAD_DOWN", "Browse accessible titles");
        press(tv, "ENTER");
        reach(tv, "DPAD_DOWN", "Confirmed closed captions");
        press(tv, "ENTER");
        tv.settle(1500);
        String screen = tv.screen();
        assertTrue(screen, screen.contains("Find your next great watch") && screen.contains("Kite Season"));
        // The match count confirms the filtered results loaded, not just the page heading.
        assertTrue(screen, screen.contains("15 matches loaded"));
    }
}
