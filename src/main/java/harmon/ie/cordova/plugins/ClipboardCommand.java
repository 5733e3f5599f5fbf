/*
 * Gives JavaScript access to the clipboard: read and set plain text, report whether images are
 * supported, and copy a clipboard image into the app's files directory. Each action creates an
 * adapter for the running Android version and does its work on the UI thread through
 * executeOnUIThread, so the JavaScript callback is answered later. The base adapter uses the
 * legacy text-only clipboard API and has no image support; the Honeycomb-and-later adapter uses
 * ClipData and reads the first clip item for both text and images.
 */
package harmon.ie.cordova.plugins;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;

public class ClipboardCommand extends BaseCommand {

	/**
	 * Legacy clipboard wrapper; manager holds the service object as returned, and each class casts
	 * it to the API type it uses.
	 */
	private class ClipboardAdapter {

		protected Object manager;

		public ClipboardAdapter() {
			// Looked up from the activity whenever an adapter is created, which is once per action
			// call.
			this.manager = cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		}

		public void setText(String text) {
			((android.text.ClipboardManager) manager).setText(text);
		}

		public String getText() {
			CharSequence text = ((android.text.ClipboardManager) manager).getText();
			// An empty clipboard gives null rather than an empty string.
			return text == null ? null : text.toString();
		}

		public String saveImage() throws Exception {
			// The exception thrown here is sent back as an error reply on the JavaScript callback.
			throw new Exception("Images are not supported on clipboard on this android version.");
		}

		public boolean isImageSupported() {
			return false;
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class ModernClipboardAdapter extends ClipboardAdapter {

		private ClipboardManager getModernManager() {
			return (ClipboardManager) this.manager;
		}

		@Override
		public void setText(String text) {
			getModernManager().setPrimaryClip(ClipData.newPlainText("text", text));
		}

		@Override
		public String getText() {
			ClipData.Item item = getClipItem();
			// No clip, or a first item without text such as a URI-only item, gives null.
			if (item == null || item.getText() == null) {
				return null;
			}
			return item.getText().toString();
		}

		@Override
		public String saveImage() throws Exception {
			String savedPath = null;
			ClipData.Item item = getClipItem();
			// Without a URI item nothing is copied and null is returned, which reaches JavaScript
			// as an OK reply with an empty string.
			if (item != null && item.getUri() != null) {
				Uri imageUri = item.getUri();
				File image = new File(getRealPathFromURI(imageUri));
				String root = cordova.getActivity().getFilesDir().toString();
				String imageName = image.getName();
				// Keeps the source extension with its dot: "photo.jpg" gives ".jpg", and a name
				// with no dot gives "".
				String extension = imageName.lastIndexOf('.') < 0 ? "" : imageName.substring(imageName.lastIndexOf('.'), imageName.length());
				// The copy always goes to the fixed name clipboard plus extension in the files
				// directory, so a later save with the same extension overwrites the earlier one.
				File newImage = new File(root + "/clipboard" + extension);
				IOUtils.copyStreams(new FileInputStream(image), new FileOutputStream(newImage), true);
				savedPath = newImage.getAbsolutePath();
			}
			return savedPath;
		}

		@Override
		public boolean isImageSupported() {
			return true;
		}

		private ClipData.Item getClipItem() {
			ClipData clip = getModernManager().getPrimaryClip();
			// Only the first item of the primary clip is ever used.
			return clip == null ? null : clip.getItemAt(0);
		}
	}

	public PluginResult onActionGetText(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args, new AsyncCommand() {
			@Override
			public Object execute(String callbackId, JSONObject args) throws Exception {
				JSONObject response = new JSONObject();
				String text = createClipboardAdapter().getText();
				// The text is sent under the key "url"; when it is null, org.json's put removes
				// the key, so the reply is an empty object.
				response.put("url", text);
				return response;
			}
		});
	}

	public PluginResult onActionSetText(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args, new AsyncCommand() {
			@Override
			public Object execute(String callbackId, JSONObject args) throws Exception {
				createClipboardAdapter().setText(args.getString("text"));
				// Returning null gives an OK reply with an empty string.
				return null;
			}
		});
	}

	public PluginResult onActionIsImageSupported(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args, new AsyncCommand() {
			@Override
			public Object execute(String callbackId, JSONObject args) throws Exception {
				return createClipboardAdapter().isImageSupported();
			}
		});
	}

	public PluginResult onActionSaveImageClipboardToDisk(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args, new AsyncCommand() {
			@Override
			public Object execute(String callbackId, JSONObject args) throws Exception {
				return createClipboardAdapter().saveImage();
			}
		});
	}

	private ClipboardAdapter createClipboardAdapter() {
		// Chosen on every call from SDK_INT: Honeycomb (API 11) and later get the ClipData
		// adapter.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new ModernClipboardAdapter()
				: new ClipboardAdapter();
	}

	/**
	 * Resolves a content URI to a file path by reading the MediaStore DATA column of the first row
	 * of the query result.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = cordova.getActivity().getContentResolver().query(contentURI, null, null, null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}
}
