/*
 * Checks that the first launch of an app version loads start.html and that a later launch loads
 * index.html.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchOfAVersionLoadsStartThenIndex() {
        MainActivity first = Bridge.launch();
        assertEquals("file:///android_asset/www/start.html", shadowOf(Bridge.webView(first)).getLastLoadedUrl());
        // This second launch follows the first in the same test, so it is no longer a first
        // launch.
        MainActivity next = Bridge.launch();
        assertEquals("file:///android_asset/www/index.html", shadowOf(Bridge.webView(next)).getLastLoadedUrl());
    }
}
