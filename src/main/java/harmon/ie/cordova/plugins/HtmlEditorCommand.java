/*
 * Shows a full-screen dialog hosting a local HTML editor page in a WebView and hands the edited
 * HTML back to the web layer. onActionOpen returns a delayed result at once and posts
 * MainDialogRunnable to the UI thread. The callback is answered later from the dialog's dismiss
 * listener, with {"html": ...} after a save or an empty object otherwise. Native buttons drive the
 * page by loading javascript: URLs, and the page answers through alert() messages whose first
 * character picks an action. run() must call createDialog first, because that sets internalWebView
 * and the dialog the chrome client reads its buttons from.
 */
package harmon.ie.cordova.plugins;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.ent.R;

import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlEditorCommand extends BaseCommand {
    private MainDialogRunnable dialogRunnable = null;

    public Object onActionOpen(String callbackId, JSONObject args) throws Exception {
        // Each call builds a new runnable and replaces the field; the runnable carries its own
        // callback id and response.
        dialogRunnable = new MainDialogRunnable(args, callbackId);
        cordova.getActivity().runOnUiThread(dialogRunnable);

        // The real result is sent later through success() when the dialog is dismissed.
        return createDelayedResult();
    }

    public void showKeyboard(WebView webView) {
        InputMethodManager imm = (InputMethodManager)cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
    }

    class MainDialogRunnable implements Runnable {
        private final String callbackId;

        private Dialog dialog;
        private WebView internalWebView;

        /**
         * Stays empty unless dialogSave runs, so a cancelled or discarded edit answers the
         * callback with {}.
         */
        private JSONObject response = new JSONObject();

        // Argument from caller
        private String html;
        private int dialogWidth, dialogHeight;
        private JSONObject imageMapping;

        public MainDialogRunnable(JSONObject args, String callbackId) {
            this.html = args.optString("html", "");

            // Zero, the default, or any non-positive value leaves the dialog at its theme size;
            // see createDialog.
            this.dialogWidth = args.optInt("dialogWidth", 0);
            this.dialogHeight = args.optInt("dialogHeight", 0);

            // Maps image URLs requested by the page to local file paths; null when the caller
            // sends no mapping.
            this.imageMapping = args.optJSONObject("imageMapping");
            this.callbackId = callbackId;
        }

        /**
         * The HTML is stored before dismissing because the dismiss listener sends whatever
         * response holds at that moment.
         */
        public void dialogSave(String data) {
            try {
                getLog().debug("closing HtmlEditor with result: " + data);
                response.put("html", data);
                dialog.dismiss();
            } catch (JSONException e) {
                getLog().error("Couldn't edit the response", e);
            }
        }

        /**
         * Without changes the editor closes at once; otherwise a confirmation alert asks first.
         * Its positive button, labelled "Cancel", closes only the alert and keeps editing, while
         * "Discard" dismisses the editor with response still empty.
         */
        public void dialogClose(boolean hasChanges) {
            if(!hasChanges) {
                dialog.dismiss();
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cordova.getActivity())
                        .setTitle("Are you sure you want to discard the changes?")
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(Html.fromHtml("<b>Discard</b>"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Qualified with MainDialogRunnable.this because the listener's
                                // own parameter, also named dialog, is the alert.
                                MainDialogRunnable.this.dialog.dismiss();
                            }
                        });

                alertBuilder.show();
            }
        }

        @Override
        public void run() {
            dialog = createDialog();

            internalWebView.setWebChromeClient(new WebChromeClient() {
                private final ImageButton bButton;
                private final ImageButton iButton;
                private final ImageButton uButton;

                private boolean b = false;
                private boolean u = false;
                private boolean i = false;

                private static final float alphaNormal = 0.30f;
                private static final float alphaPressed = 0.90f;

                {
                    bButton = dialog.findViewById(R.id.imageButtonB);
                    iButton = dialog.findViewById(R.id.imageButtonI);
                    uButton = dialog.findViewById(R.id.imageButtonU);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Messages from the page are "c" plus 't' or 'f' for unsaved changes, "s" plus
                    // the edited HTML, and "u" plus three flags in the order bold, underline,
                    // italic. Any other leading character is ignored but still confirmed.
                    char command = message.charAt(0);
                    switch(command) {
                        case 'c': // close
                            dialogClose(message.charAt(1) == 't');
                            break;
                        case 's': // save
                            dialogSave(message.substring(1));
                            break;
                        case 'u': // ui
                            // Example: "utft" turns bold on, underline off and italic on; a
                            // button's alpha changes only when its flag differs from the last
                            // known state.
                            if(b != (message.charAt(1) == 't')) {
                                b = message.charAt(1) == 't';
                                bButton.setAlpha(b? alphaPressed : alphaNormal);
                            }
                            if(u != (message.charAt(2) == 't')) {
                                u = message.charAt(2) == 't';
                                uButton.setAlpha(u? alphaPressed : alphaNormal);
                            }
                            if(i != (message.charAt(3) == 't')) {
                                i = message.charAt(3) == 't';
                                iButton.setAlpha(i? alphaPressed : alphaNormal);
                            }

                            break;
                    }

                    // Confirming and returning true tells the WebView the alert was handled, so no
                    // native alert box appears.
                    result.confirm();
                    return true;
                }
            });

            internalWebView.setWebViewClient(new WebViewClient() {
                ProgressDialog progressDialog;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the page from navigating away, so the editor stays on
                    // its own page.
                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    try {
                        // A URL missing from the mapping throws JSONException, which is ignored so
                        // the request loads normally; other failures, such as an unreadable file,
                        // are logged and fall back the same way.
                        String newUrl = imageMapping.getString(url);
                        return new WebResourceResponse("image/*","base64", new FileInputStream(newUrl));
                    } catch (JSONException e) {
                    } catch (Exception e) {
                        getLog().debug("[html editor] Replaceing image went wrong: " + url, e);
                    }

                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // One progress dialog per page load; onPageFinished dismisses the instance
                    // stored here.
                    progressDialog = ProgressDialog.show(cordova.getActivity(), "Loading...", "Please wait.", true);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                    super.onPageFinished(view, url);
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    // The WebView is destroyed before the callback is answered, whichever path
                    // dismissed the dialog.
                    internalWebView.destroy();
                    success(response, callbackId);
                }
            });

            // --------------------
            // -- Apply settings --
            // --------------------
            final WebSettings settings = internalWebView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setUseWideViewPort(true);
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setDomStorageEnabled(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowUniversalAccessFromFileURLs(false);
            }
            // With this setting the page may not load resources from the network.
            settings.setBlockNetworkLoads(true);

            // --------------
            // Run the stuff
            // --------------
            // The HTML to edit is passed to the editor page, percent-encoded, in the URL fragment
            internalWebView.loadUrl("file:///android_asset/www/html-editor.html#" + Uri.encode(html));

            // Focus goes to the WebView before the dialog is shown, and the keyboard is requested
            // right after.
            internalWebView.requestFocusFromTouch();
            internalWebView.requestFocus(View.FOCUS_UP);

            dialog.show();

            // Show keyboard by default
            showKeyboard(internalWebView);
        }

        private Dialog createDialog(){
            Dialog dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar) {
                @Override
                public void onBackPressed() {
                    // Back does not dismiss directly; it asks the page to run close(), which
                    // replies with a "c" alert so unsaved changes can be confirmed.
                    internalWebView.loadUrl("javascript:close();");
                }
            };
            dialog.setContentView(R.layout.html_editor_dialog);

            if(dialogWidth > 0 && dialogHeight > 0) {
                // setLayout takes pixel sizes as passed by the caller; the margin is a fraction of
                // the container height.
                dialog.getWindow().setLayout(dialogWidth, dialogHeight);
                dialog.getWindow().getAttributes().verticalMargin = 0.015f;
            }

            dialog.setCancelable(true);

            internalWebView = dialog.findViewById(R.id.webView1);

            // Register Buttons
            dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel goes through the page's close() just as back does, so the same change
                    // check applies.
                    internalWebView.loadUrl("javascript:close();");
                }
            });

            dialog.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page's save() replies with an "s" alert carrying the HTML, which ends in
                    // dialogSave.
                    internalWebView.loadUrl("javascript:save();");
                }
            });

            class CommandOnClickListener implements View.OnClickListener {
                private String command;

                public CommandOnClickListener(String command) {
                    this.command = command;
                }

                @Override
                public void onClick(View v) {
                    // The command name is placed inside single quotes in the script, e.g.
                    // launchCommand('bold'); then the keyboard and focus are requested back for
                    // the WebView.
                    internalWebView.loadUrl(String.format("javascript:launchCommand('%s');", command));
                    showKeyboard(internalWebView);
                    internalWebView.requestFocus();
                }
            }

            dialog.findViewById(R.id.imageButtonB).setOnClickListener(new CommandOnClickListener("bold"));
            dialog.findViewById(R.id.imageButtonU).setOnClickListener(new CommandOnClickListener("underline"));
            dialog.findViewById(R.id.imageButtonI).setOnClickListener(new CommandOnClickListener("italic"));
            dialog.findViewById(R.id.imageButtonUndo).setOnClickListener(new CommandOnClickListener("undo"));
            dialog.findViewById(R.id.imageButtonRedo).setOnClickListener(new CommandOnClickListener("redo"));

            return dialog;
        }
    }
}
