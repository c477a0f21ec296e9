/*
 * Robolectric tests of browsing on a 960x540 landscape TV configuration with native graphics: Home
 * rails, catalogue grids, My List, details, search, links, menus and the curation panel. Most
 * tests start from SignInTest.member(), drive the activity with remote key names through press,
 * reach, navigate or tv.press, wait with tv.settle, and assert on the text that tv.screen()
 * returns. A few build a single component directly instead. Three tests change server data (an
 * announcement, a not-interested mark and paid time) and undo it in a finally block, so later
 * tests start from the same data.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.nova.host.Tv;

/** Area 2 and 3: Home, the catalogue grids, My List, details and search, driven with the remote. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class BrowseTest {
    @Test
    public void homeShowsTheProfilesRailsInItsOrderWithoutHiddenRows() {
        Tv tv = member();
        String screen = tv.screen();
        assertTrue(screen, screen.contains("Continue watching") && screen.contains("Recommended for you"));
        assertTrue(screen, screen.indexOf("Continue watching") < screen.indexOf("Recommended for you"));
        // Moves Recommended before Continue watching and hides the popular row. The screen is
        // checked only after home() and a settle, so the assertions see Home rebuilt after the
        // save.
        tv.activity.saveSettings(NovaApi.json("home", NovaApi.json("rowOrder", new JSONArray().put("recommended").put("continue"),
                "hiddenRows", new JSONArray().put("popular"))));
        tv.activity.home();
        tv.settle(1500);
        screen = tv.screen();
        assertTrue(screen, screen.indexOf("Recommended for you") < screen.indexOf("Continue watching"));
        assertTrue(screen, !screen.contains("Popular on NOVA"));
    }

    @Test
    public void focusOnARailCardFeaturesItOnTheHero() {
        Tv tv = member();
        // DPAD_DOWN moves focus from the hero onto a rail card and DPAD_RIGHT moves it to the next
        // card; the test relies on those two cards having different titles.
        press(tv, "DPAD_DOWN");
        String hero = tv.activity.home.selected().optString("title");
        press(tv, "DPAD_RIGHT");
        assertTrue(!tv.activity.home.selected().optString("title").equals(hero));
    }

    @Test
    public void theMoviesGridPagesThroughItsCategoryAndOpensATitlesQuickLook() {
        Tv tv = member();
        // Down to the rails, left into the side navigation, two downs to Movies, then ENTER opens
        // its grid.
        press(tv, "DPAD_DOWN", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        tv.settle(1500);
        String screen = tv.screen();
        assertTrue(screen, screen.contains("MOVIES") && screen.contains("(All)"));
        // The server sends 6 titles a page, by name: the last ones come from the next page.
        for (int i = 0; i < 6 && !tv.screen().contains("Under the Jacaranda"); i++) tv.press("DPAD_DOWN");
        // The loop stops as soon as the title appears, so this check runs after at most six
        // presses.
        assertTrue(tv.screen(), tv.screen().contains("Sixteen Stops") && tv.screen().contains("Under the Jacaranda"));
        press(tv, "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Full details"));
    }

    @Test
    public void myListAddsAndRemovesTheHeroTitle() throws Exception {
        Tv tv = member();
        JSONObject hero = tv.activity.home.selected();
        // The expected menu label is chosen from the starting state, so the test passes whichever
        // way the list begins. It leaves the title toggled.
        boolean before = tv.activity.myList.contains(hero.optString("listId"));
        reach(tv, "DPAD_RIGHT", "•••");
        press(tv, "ENTER");
        reach(tv, "DPAD_DOWN", before ? "✓ My List" : "＋ My List");
        press(tv, "ENTER");
        tv.settle(800);
        assertEquals(!before, tv.activity.myList.contains(hero.optString("listId")));
    }

    @Test
    public void theDetailsPageShowsTheServersFactsAndBackReturnsHome() {
        Tv tv = member();
        // The path runs from the hero's More info to Full details. BACK must then land on Home,
        // whose screen shows FEATURED.
        reach(tv, "DPAD_RIGHT", "More info");
        press(tv, "ENTER");
        reach(tv, "DPAD_RIGHT", "Full details");
        press(tv, "ENTER");
        tv.settle(1000);
        String screen = tv.screen();
        assertTrue(screen, screen.contains("Audio:") && screen.contains("min"));
        press(tv, "BACK");
        assertTrue(tv.screen(), tv.screen().contains("FEATURED"));
    }

    @Test
    public void chipsWithoutASynopsisAreStillSpoken() {
        LinearLayout column = new LinearLayout(RuntimeEnvironment.getApplication());
        new DetailChips(column.getContext(), column, 0xffd8b875, "").setText("MOVIES · 2021\n");
        // Only a chips line with a trailing newline and no synopsis is given. The check passes if
        // any visible child that accessibility reads has a description containing the year.
        boolean spoken = false;
        for (int i = 0; i < column.getChildCount(); i++) { View view = column.getChildAt(i);
            // String.valueOf turns a null description into "null", so such a view simply fails the
            // check.
            spoken |= view.getVisibility() == View.VISIBLE && view.isImportantForAccessibility() && String.valueOf(view.getContentDescription()).contains("2021"); }
        assertTrue(spoken);
    }

    @Test
    public void backdropArtDroppedFromAFullQueueLoadsWhenItsCardIsBoundAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout list = new LinearLayout(activity);
        activity.setContentView(list);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Every fetch blocks on this latch until it is released, so loads pile up in the queue.
        CountDownLatch held = new CountDownLatch(1);
        CinematicArtwork art = new CinematicArtwork(activity, () -> "s", request -> { held.await(); return png.toByteArray(); }, (view, item) -> {}, false);
        // Two loads run and twelve wait, so the fifteenth card's bind drops the third's.
        ImageView[] cards = new ImageView[15];
        // Each card gets a distinct image path, 0 to 14, so cards[2]'s request is the third one
        // made.
        for (int i = 0; i < 15; i++) { list.addView(cards[i] = new ImageView(activity)); art.bind(cards[i], NovaApi.json("image", "/api/provider-art?titleId=" + i + "&viewer=sam")); }
        // Binding cards[2] again after its load was dropped must queue that load anew.
        art.bind(cards[2], NovaApi.json("image", "/api/provider-art?titleId=2&viewer=sam"));
        // Releasing the latch lets the blocked and queued fetches all return the same 160x90 PNG.
        held.countDown();
        // Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper each round so
        // that work posted to the main thread runs.
        for (int i = 0; i < 100 && cards[2].getDrawable() == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        art.close();
        assertTrue(cards[2].getDrawable() != null);
    }

    @Test
    public void typedSearchFindsTitles() {
        Tv tv = member();
        tv.activity.open("search");
        tv.settle(800);
        // A partial, lower-case query must still find Ember Coast.
        tv.type("ember");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Ember Coast"));
    }

    @Test
    public void aSearchIntentOpensSearchWithItsQuery() {
        Tv tv = member();
        // The ACTION_SEARCH intent is delivered to the running activity with its query in the
        // SearchManager.QUERY extra, and the query must then appear in brackets in the screen
        // text.
        tv.controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "harbour"));
        tv.settle(2000);
        assertTrue(tv.screen(), tv.screen().contains("[harbour]"));
    }

    @Test
    public void menuOnHomeOpensTheTop10ChartsDialog() {
        Tv tv = member();
        press(tv, "MENU", "ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("Top 10 by streaming service"));
    }

    @Test
    public void aNovaOpenLinkOpensTheTitlesDetailsPage() {
        Tv tv = member();
        // %7C is a URL-encoded '|', which joins the profile to the title id in the link.
        tv.controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("nova://open/sam%7Cprovider:0b7a5c1e-9d42-4f3a-8e61-5c2d7f9a4b10:movies:1")));
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Ember Coast") && tv.screen().contains("(Versions)"));
    }

    @Test
    @Config(qualifiers = "w400dp-h720dp-port-mdpi")
    public void aPhoneGetsTheTopBarBesideTheRail() {
        Tv tv = member();
        assertTrue(tv.screen(), tv.screen().contains("☰"));
    }

    /** Moves along the side navigation until the named section has focus. */
    static void navigate(Tv tv, String label) {
        // Presses DPAD_DOWN at most 14 times and stops once a line ends in "> " + label. If the
        // label is never reached, it stops silently and the caller's next step acts on whatever
        // has focus.
        for (int i = 0; i < 14 && !tv.screen().contains("> " + label + "\n"); i++) tv.press("DPAD_DOWN");
    }

    @Test
    public void aNavIconDrawsAtTheAlphaItIsGiven() {
        NavIcon icon = new NavIcon("home", 24);
        icon.goldLight = false;
        icon.setBounds(0, 0, 24, 24);
        // Alpha 0 must draw nothing: the result is compared pixel by pixel with a fresh, fully
        // transparent ARGB_8888 bitmap.
        icon.setAlpha(0);
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(drawn));
        assertTrue(drawn.sameAs(Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void tonightAndCollectionsOpenFromTheNavigationsExtras() {
        Tv tv = member();
        // Down then left moves focus from Home into the side navigation. More is opened before
        // Tonight is looked for.
        press(tv, "DPAD_DOWN", "DPAD_LEFT");
        navigate(tv, "More");
        press(tv, "ENTER");
        navigate(tv, "Tonight");
        press(tv, "ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("Tonight · Sam") && tv.screen().contains("Picked for tonight"));
        press(tv, "BACK");
        // After BACK, focus returns to the active navigation entry so that navigate starts from
        // the list again.
        tv.activity.nav.focusActive();
        navigate(tv, "Collections");
        press(tv, "ENTER");
        reach(tv, "DPAD_DOWN", "Your collections");
        press(tv, "ENTER");
        tv.settle(800);
        assertTrue(tv.screen(), tv.screen().contains("Weekend picks"));
    }

    @Test
    public void chooseForMeOffersPicksFromTheMenu() {
        Tv tv = member();
        // One DPAD_DOWN picks the second menu entry, not the first.
        press(tv, "MENU", "DPAD_DOWN", "ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("Surprise me") && tv.screen().contains("Any length"));
    }

    @Test
    public void collectionsOpenAgainAfterAPickClosedThem() {
        Tv tv = member();
        tv.settle(2000);
        // A pick in the panel (Not interested, a collection's Watch, a credit) closes it.
        tv.activity.curation().close();
        // home() must reopen the panel after the close, with Your collections still working.
        tv.activity.curation().home();
        tv.settle(1000);
        tv.focus("Your collections");
        tv.press("ENTER");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Weekend picks"));
    }

    @Test
    public void browseEpisodesOnASeriesOpensItsSeriesPage() throws Exception {
        Tv tv = member();
        tv.settle(2000);
        // The series is fetched from the server by id and opened directly, with no navigation.
        tv.activity.details(tv.activity.api.call("/api/discover?view=channel-id&profile=sam&id=series:1", null).getJSONArray("items").getJSONObject(0));
        tv.settle(1500);
        reach(tv, "DPAD_RIGHT", "Browse episodes");
        tv.press("ENTER");
        tv.settle(2000);
        // Browse episodes must start neither playback nor an intro, and the season list must show
        // instead.
        assertTrue(tv.screen(), tv.activity.player == null && tv.activity.intro == null && tv.screen().contains("(Season 1)"));
    }

    @Test
    public void homeShowsTheHouseholdsAnnouncementsEachTimeItLoads() throws Exception {
        Tv tv = SignInTest.owner();
        SettingsTest.account(tv, 3);
        tv.focus("Manage service announcements");
        tv.press("ENTER");
        tv.settle(1000);
        tv.focus("Back to household tools");
        tv.press("DPAD_DOWN");
        tv.type("New channels arrive on Friday");
        press(tv, "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        tv.settle(1000);
        // The first announcement is taken to be the one just added. Its id is needed to remove it
        // in finally.
        String id = tv.activity.api.call("/api/household?view=announcements", null).getJSONArray("items").getJSONObject(0).getString("id");
        try {
            assertTrue(tv.screen(), tv.screen().contains("New channels arrive on Friday"));
            tv.press("BACK");
            tv.activity.home();
            tv.settle(1500);
            // Leaving and reloading Home must show the announcement again, as a toast.
            assertEquals("New channels arrive on Friday", ShadowToast.getTextOfLatestToast());
        } finally {
            tv.activity.api.call("/api/household", NovaApi.json("action", "remove-announcement", "id", id));
        }
    }

    @Test
    public void aTitleMarkedNotInterestedLeavesAGridAlreadyVisited() throws Exception {
        Tv tv = member();
        JSONObject hero = tv.activity.home.selected();
        tv.activity.open("movies");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains(hero.getString("title")));
        tv.activity.open("home");
        tv.settle(1500);
        // Opens the curation panel for the hero title, where Not interested is then chosen.
        tv.activity.curation().title(hero, null);
        tv.settle(800);
        tv.focus("Not interested");
        tv.press("ENTER");
        tv.settle(1000);
        try {
            tv.activity.open("movies");
            tv.settle(1500);
            assertFalse(tv.screen(), tv.screen().contains(hero.getString("title")));
        } finally {
            // Restores the title for profile sam so that later tests find it in the grids again.
            tv.activity.api.call("/api/curation", NovaApi.json("action", "restore", "titleId", hero.getString("listId"), "profileId", "sam"));
        }
    }

    @Test
    public void clearingPostersInStorageDropsTheOnesHeldInMemoryToo() {
        Tv tv = member();
        tv.settle(1500);
        // The memory cache must hold posters first, or a size of 0 afterwards would prove nothing.
        assertTrue(tv.activity.art.cache.size() > 0);
        tv.activity.household();
        tv.settle(1000);
        tv.focus("Device artwork storage");
        tv.press("ENTER");
        tv.settle(1000);
        // Posters is the list's first row.
        tv.press("ENTER");
        tv.focus("Clear");
        tv.press("ENTER");
        tv.settle(1500);
        assertEquals(0, tv.activity.art.cache.size());
    }

    @Test
    public void aGridPageHeadsWithItsCategorysName() {
        Tv tv = member();
        // Opens Movies in the movies-comedy category. The heading must show the category's name on
        // its own line, never the raw id.
        tv.activity.catalogue("movies", "movies-comedy");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("\n  Comedy\n") && !tv.screen().contains("movies-comedy"));
    }

    @Test
    public void anEpisodeCalendarPickPlaysItsSeries() throws Exception {
        // 86,400,000 ms is one day, so paid time for "demo" runs until this time tomorrow; finally
        // sets it back to 0.
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        try {
            Tv tv = member();
            tv.settle(2000);
            tv.activity.curation().calendar();
            tv.settle(1500);
            // Focuses a button with a line like "S1 E3 · ", which is how an episode pick in the
            // calendar reads.
            LiveTest.focus(tv, b -> b.getText().toString().matches("(?s).*\\nS\\d+ E\\d+ · .*"));
            tv.press("ENTER");
            tv.settle(3000);
            assertTrue(tv.screen(), tv.activity.player != null);
        } finally {
            PlayerTest.paidUntil("demo", 0);
        }
    }

    @Test
    public void theDetailsPageShowsATitleJustAddedToMyList() throws Exception {
        Tv tv = member();
        // Movie 11 is fetched by id. The test expects it to start off the list, since it focuses ＋
        // My List.
        JSONObject film = tv.activity.api.call("/api/discover?view=channel-id&profile=sam&id=provider:0b7a5c1e-9d42-4f3a-8e61-5c2d7f9a4b10:movies:11", null)
                .getJSONArray("items").getJSONObject(0);
        tv.activity.titleDetails(film, null);
        tv.settle(1500);
        tv.focus("＋ My List");
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("(✓ My List)"));
        // The same focused button is pressed again, so the test ends with the list as it began.
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("(＋ My List)"));
    }
}
