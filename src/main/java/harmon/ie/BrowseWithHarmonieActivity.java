/*
 * Takes the data string of an incoming view intent, unescapes it, and starts MainActivity with it
 * under MainActivity.URL_TO_OPEN. The activity then finishes, so it never stays on the back stack.
 */
package harmon.ie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import harmon.ie.core.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowseWithHarmonieActivity extends Activity {

    private static final Logger LOG = LoggerFactory.getLogger("native");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        try {
            Intent intent = getIntent();
            String url = intent.getDataString();
            url = Utils.decodeUrlAndHtmlEscapes(url);
            mainActivityIntent.putExtra(MainActivity.URL_TO_OPEN, url);
            LOG.debug("Opening the url '" + url + "' with harmon.ie");
        } catch (Exception e) {
            e.printStackTrace();
            LOG.debug("couldn't open a requested file with harmon.ie");
        }
        startActivity(mainActivityIntent);
        finish();
    }
}
