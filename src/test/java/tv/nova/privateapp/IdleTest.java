/*
 * Robolectric tests on a television-sized screen that check the in-app idle screen and the system
 * dream service. The first test covers the idle screen after the chosen screensaver minutes, and
 * what OK does there. The second covers the idle screen after playback, with the saved catalogue
 * removed. The last test drives `NovaDreamService` through `dream`, which reproduces the system's
 * setup steps. It counts posters in the window with `posters`, while signed in and again after
 * signing out.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import tv.nova.host.Tv;

/** Area 10: the in-app idle screen and the system screensaver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class IdleTest {
    @Test
    public void theIdleScreenComesAfterTheChosenMinutesAndOkSubscribesALapsedMember() {
        Tv tv = member();
        tv.activity.saveSettings(NovaApi.json("screensaverMinutes", 2));
        // 119 seconds is one short of the two minutes saved above, so the idle screen must not
        // show yet; the next two seconds cross the limit.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertFalse(tv.screen().contains("OK to subscribe"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tv.settle(3000);
        assertTrue(tv.screen(), tv.screen().contains("FEATURED ON NOVA") && tv.screen().contains("OK to subscribe · Back to browse"));
        tv.press("ENTER");
        tv.settle(1000);
        assertFalse(tv.screen(), tv.screen().contains("FEATURED ON NOVA"));
        // OK both closes the idle screen and leaves a renewal on the activity, which is how the
        // test sees the lapsed member being offered a subscription.
        assertNotNull(tv.activity.renewal);
    }

    @Test
    public void theIdleScreenComesAfterPlaybackWithTheProfilesOwnScreensaverView() throws Exception {
        // Paid for one day ahead (86,400,000 ms) so the channel can play; the finally block sets
        // it back to 0 even if an assertion fails.
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        try {
            Tv tv = member();
            // ENTER starts playback and BACK leaves it, so the idle timer below starts from the
            // end of playback.
            tv.press("ENTER");
            tv.settle(3000);
            tv.press("BACK");
            tv.settle(1000);
            // Without Home's saved copy, only the screensaver view gives the idle screen its titles.
            for (java.io.File saved : new java.io.File(tv.activity.getCacheDir(), "catalogue-v1").listFiles()) saved.delete();
            ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
            tv.settle(3000);
            assertTrue(tv.screen(), tv.screen().contains("FEATURED ON NOVA"));
        } finally { PlayerTest.paidUntil("demo", 0); }
    }

    /** The dream as the system runs it: its window, then attached, then dreaming. */
    static NovaDreamService dream(Context context) throws Exception {
        NovaDreamService dream = Robolectric.buildService(NovaDreamService.class).create().get();
        // PhoneWindow is an internal platform class, so it is built reflectively with the dream as
        // its context.
        Window window = (Window) Class.forName("com.android.internal.policy.PhoneWindow").getConstructor(Context.class).newInstance(dream);
        WindowManager windows = dream.getSystemService(WindowManager.class);
        window.setWindowManager(windows, null, "dream");
        // Stored in the private field so getWindow() returns this window, which the tests read the
        // decor view from.
        ReflectionHelpers.setField(dream, "mWindow", window);
        // The decor view is added to the window manager before the attach and start callbacks, the
        // same order the system uses.
        windows.addView(window.getDecorView(), window.getAttributes());
        dream.onAttachedToWindow();
        dream.onDreamingStarted();
        return dream;
    }

    /** Pictures on screen other than the logo, which sits beside the clock. */
    static int posters(View view) {
        // Counts 1 for an ImageView showing a BitmapDrawable, unless its parent is a LinearLayout,
        // which is where the logo sits.
        int shown = view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable && !(view.getParent() instanceof LinearLayout) ? 1 : 0;
        // The instanceof check in the loop condition ends the recursion at views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) shown += posters(((ViewGroup) view).getChildAt(i));
        return shown;
    }

    @Test
    public void theScreensaverShowsTheProfilesPostersAndOnlyTheLogoOnceSignedOut() throws Exception {
        Tv tv = member();
        tv.settle(3000);
        NovaDreamService dreaming = dream(tv.activity);
        tv.settle(3000);
        // The poster and its blurred copy behind it.
        assertEquals(2, posters(dreaming.getWindow().getDecorView()));
        // The first dream is stopped and detached before sign-out, so the second dream is built
        // from the signed-out state.
        dreaming.onDreamingStopped();
        dreaming.onDetachedFromWindow();
        tv.activity.signOut();
        NovaDreamService signedOut = dream(tv.activity);
        tv.settle(3000);
        assertEquals(0, posters(signedOut.getWindow().getDecorView()));
    }
}
