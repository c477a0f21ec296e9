/*
 * Part of the stand-in TV: a SurfaceView shadow whose holder has a live Surface, as a display's
 * does once the view is on screen (Robolectric's own holder gives none). Registered in
 * robolectric.properties.
 */
package tv.nova.host;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class TvSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        final Surface surface = new Surface(new SurfaceTexture(0));
        @Override public Surface getSurface() { return surface; }
    };

    @Override @Implementation protected SurfaceHolder getHolder() { return holder; }

    @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
}
