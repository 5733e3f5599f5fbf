/*
 * Lets the web layer open or share a file, or share a link, through Android's app chooser. Open
 * and share both go through openChooser. It turns the path into a content URI and derives a MIME
 * type from the URI's last segment. It then has createOpenChooser gather, through addIntents, one
 * package-targeted intent per external app, with this app excluded and duplicates dropped. The
 * first gathered intent becomes the chooser's base and the rest are offered as initial intents; a
 * path HttpUtils treats as a URL is shared as plain text instead.
 */
package harmon.ie.cordova.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import harmon.ie.HarmonieContentProvider;
import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.HttpUtils;
import harmon.ie.core.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DocumentManagerCommand extends BaseCommand {
    public JSONObject onActionCanOpenFile(String callbackId, JSONObject args) throws Exception {
        //
        // In Android, all files can be opened using an chooser
        // If app could open a file will be determined when just in open/share operation.
        //

        final JSONObject response = new JSONObject();
        response.put("canOpen", true);

        return response;
    }

    public void onActionOpen(String callbackId, JSONObject args) throws Exception {
        // "filePath" is required; getString throws JSONException when it is absent, before any
        // intent work starts.
        final String filePath = args.getString("filePath");

        openFile(filePath);
    }

    public void onActionShare(String callbackId, JSONObject args) throws Exception {
        final String filePath = args.getString("filePath");

        // URLs are never turned into content URIs; they go out as text through shareLink.
        if(HttpUtils.isUrl(filePath)) {
            shareLink(filePath);
        } else {
            shareFile(filePath);
        }
    }

    // -------------------------------------------
    // Implementation of Difference Actions
    // -------------------------------------------

    private void shareFile(final String filePath) throws Exception {
        openChooser(Intent.ACTION_SEND, filePath);
    }

    private void openFile(final String filePath) throws Exception {
        openChooser(Intent.ACTION_VIEW, filePath);
    }

    /**
     * @param action        The action as defined in the intent
     * @param filePath      The file needed to be opened
     * @throws Exception    Failed to open the chooser
     */
    private void openChooser(String action, final String filePath) throws Exception {
        final Uri uri = HarmonieContentProvider.getContentUri(filePath);
        final String contentType = guessContentTypeFromPath(uri);
        // Without a MIME type no intent can be built, so the caller gets this exception rather
        // than an empty chooser.
        if(contentType == null) throw new Exception("Unable to find application to perform this action.");

        final Intent chooserActivity = createOpenChooser(action, uri, contentType);
        // A null chooser means no other app matched, and the action returns without starting
        // anything or raising an error.
        if(chooserActivity != null) {
            cordova.getActivity().startActivity(chooserActivity);
        }
    }

    private void shareLink(final String url) throws Exception {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");

        cordova.getActivity().startActivity(Intent.createChooser(shareIntent, "Share a link"));
    }

    // -----------------------------------------
    // Helpers methods
    // -----------------------------------------
    private Intent createIntent(final String action, final Uri uri, final String contentType){
        final Intent shareIntent = new Intent(action);
        // SEND carries the file as an EXTRA_STREAM attachment with a separate type, while VIEW and
        // EDIT put the URI in the intent's data.
        if(Intent.ACTION_SEND.equals(action)) {
            shareIntent.setType(contentType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            shareIntent.setDataAndType(uri, contentType);
        }

        return shareIntent;
    }

    private String guessContentTypeFromPath(Uri uri){
        return Utils.guessContentTypeFromName(uri.getLastPathSegment());
    }

    /**
     * Compares package names only, so an app matched by both VIEW and EDIT is kept once, from
     * whichever pass added it first; an empty list gives false.
     */
    private boolean isPackageFoundInList(List<Intent> intentList, ResolveInfo resolveInfo) {
        boolean found = false;

        for(Intent intent : intentList) {
            final String pn1 = intent.getPackage();
            final String pn2 = resolveInfo.activityInfo.packageName;
            getLog().debug(pn1 + "==" + pn2 + " ? " + pn1.equals(pn2));
            if(pn1.equals(pn2)){
                found = true;
                break;
            }
        }

        return found;
    }

    private void addIntents(String action, Uri uri, String contentType, List<Intent> intentList) {
        final Intent shareIntent = createIntent(action, uri, contentType);
        final PackageManager pm = cordova.getActivity().getPackageManager();
        final String ourPackageName = cordova.getActivity().getPackageName();

        final List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);

        for(ResolveInfo resolveInfo : resInfos) {
            // This app is skipped so it never appears as a target of its own chooser.
            if(resolveInfo.activityInfo.packageName.equals(ourPackageName)) continue;
            if(isPackageFoundInList(intentList, resolveInfo)) continue;

            getLog().debug("adding intent for " + resolveInfo);
            // A fresh intent is built per package because each entry is pinned to a single package
            // with setPackage.
            final Intent newIntent = createIntent(action, uri, contentType);
            newIntent.setPackage(resolveInfo.activityInfo.packageName);
            intentList.add(newIntent);
        }
    }

    private Intent createOpenChooser(String action, Uri uri, String contentType) throws Exception {
        final List<Intent> intentList = new ArrayList<Intent>();

        if(action.equals(Intent.ACTION_SEND)) {
            addIntents(Intent.ACTION_SEND, uri, contentType, intentList);
        } else {
            // Opening offers apps that can view and apps that can edit, VIEW first. Example: VIEW
            // matches A and B, EDIT matches B and C, and the list ends as A, B, C.
            addIntents(Intent.ACTION_VIEW, uri, contentType, intentList);
            addIntents(Intent.ACTION_EDIT, uri, contentType, intentList);
        }

        Intent chooserActivity = null;
        if(intentList.size() != 0) {
            final String chooserText = action.equals(Intent.ACTION_SEND)? "Share using..." : "Open with...";

            // Continuing the example, A becomes the chooser's base intent and B and C are passed
            // as EXTRA_INITIAL_INTENTS; removing A first keeps it out of that array.
            final Intent i = intentList.remove(0);
            chooserActivity = Intent.createChooser(i, chooserText);
            chooserActivity.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[0]));
        }

        return chooserActivity;
    }
}
