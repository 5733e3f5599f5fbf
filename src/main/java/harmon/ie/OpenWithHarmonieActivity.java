/*
 * Handles content shared into the app. If the EXTRA_TEXT value is a URL, it is unescaped and
 * passed to MainActivity as URL_TO_OPEN. Otherwise the shared content is saved through
 * IOUtils.saveFileFromIntent, and the saved path is passed as FILE_TO_OPEN. MainActivity is then
 * started and this activity finishes.
 */
package harmon.ie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import harmon.ie.core.HttpUtils;
import harmon.ie.core.IOUtils;
import harmon.ie.core.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenWithHarmonieActivity extends Activity {

    private static final Logger LOG = LoggerFactory.getLogger("native");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        try {
            Intent intent = getIntent();

            String incomingText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Anything that HttpUtils.isUrl rejects, including text that is not a URL, is treated
            // as a file share.
            if (HttpUtils.isUrl(incomingText)) {
                String url = Utils.decodeUrlAndHtmlEscapes(incomingText);
                mainActivityIntent.putExtra(MainActivity.URL_TO_OPEN, url);
                LOG.debug("Opening the url '" + url + "' with harmon.ie");
            } else {
                String savedFilePath = IOUtils.saveFileFromIntent(intent, getContentResolver());
                mainActivityIntent.putExtra(MainActivity.FILE_TO_OPEN, savedFilePath);
                LOG.debug("Opening the file '" + savedFilePath + "' with harmon.ie");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.debug("couldn't open with harmon.ie");
        }
        startActivity(mainActivityIntent);
        finish();
    }
}
