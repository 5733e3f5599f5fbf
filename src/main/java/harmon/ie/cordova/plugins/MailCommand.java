/*
 * Opens the system share chooser with an email-style send intent built from the web layer's
 * arguments: optional recipient, subject, an HTML body with an optional link appended, and file
 * attachments. A given attachment path and, on request, the app's log file are both turned into
 * content URIs through HarmonieContentProvider and passed as a list of streams.
 */
package harmon.ie.cordova.plugins;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import harmon.ie.HarmonieContentProvider;
import harmon.ie.cordova.BaseCommand;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MailCommand extends BaseCommand {

    public void onActionOpenComposer(String callbackId, JSONObject args) throws Exception {
		String to = args.optString("to", null);
		String subject = args.optString("subject", null);
		JSONObject attachment = args.optJSONObject("attachment");
		JSONObject link = args.optJSONObject("link");
		String body = args.optString("body", null);
		// attachLog is read as text and parsed, so only "true" in any case enables it; a missing
		// key gives null, which parseBoolean treats as false.
		Boolean attachlogs = Boolean.parseBoolean(args.optString("attachLog", null));
		
		// SEND_MULTIPLE is used even with zero or one attachment, because EXTRA_STREAM is always
		// put as a list.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();

		
		if (attachment != null) {
			String localFilePath = attachment.getString("localFilePath");
			
	        uris.add(HarmonieContentProvider.getContentUri(localFilePath));
		}
		
		if(attachlogs)
		{
			String logFilePath = new File(cordova.getActivity().getFilesDir(), "logs/harmonie.log").getAbsolutePath();
	        uris.add(HarmonieContentProvider.getContentUri(logFilePath));
		}
		
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		
		
		// With body "Hi" and link caption "Doc", url "u", the HTML becomes "Hi<br><br>Doc:<br>u";
		// without a body only the link part remains.
		String htmlMessage = body == null ? "" : body + "<br><br>";
		
		if (link != null) {
			String caption = link.getString("caption");
			String url = link.getString("url");
			
			htmlMessage += caption + ":<br>" + url;
		}
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlMessage));
		// A missing "to" still yields a one-element array, holding null.
		String[] recipients = {to};
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.setType("text/html");
		this.cordova.getActivity().startActivity(Intent.createChooser(intent, "Send mail"));
    }
    
    public void onActionOpenSupportComposerWithConnectionLog(String callbackId, JSONObject args) throws Exception {
    }
    
    public void onActionOpenSupportComposerDB(String callbackId, JSONObject args) throws Exception {
    }
    
    public void onActionOpenSupportComposer(String callbackId, JSONObject args) throws Exception {
	}
}
