package tv.nova.privateapp;

import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.host.Tv;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartTest {
    @Test
    public void launcherOpensTheFirstScreen() throws Exception {
        Tv tv = Tv.launch();
        assertTrue(((android.view.ViewGroup) tv.activity.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
        assertTrue(tv.screenshot().length() > 0);
    }
}
