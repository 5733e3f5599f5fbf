/*
 * Handles the two startup actions from the web layer. Init returns device info read from the raw
 * licensing configuration JSON, with the app version and AppsFlyer id added, and marks the app as
 * inited in MainActivity. ShowApp then prunes old temp files, marks the app showable, hides the
 * splash screen and hands the launching intent to MainActivity so a file or URL it carries can be
 * opened.
 */
package harmon.ie.cordova.plugins;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import harmon.ie.MainActivity;
import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;
import harmon.ie.ent.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class StartupCommand extends BaseCommand {
	
    public void onActionShowApp(final String callbackId, JSONObject args) throws Exception {
    	// Cleanup failure is only logged so the app still shows.
    	try {
    		this.clearTempFolder();
    	}
    	catch(Exception ex)
    	{
    		this.getLog().warn("Failed to clear temp folder", ex);
    	}
    	
        MainActivity.setAppCanShow();
            
        // Hides the splash screen once the web layer reports it is ready to show.
        webView.postMessage("splashscreen", "hide");
        
        MainActivity.setFileOrUrl((CordovaActivity)this.cordova, cordova.getActivity().getIntent()); 
    }
    public JSONObject onActionInit(final String callbackId, JSONObject args) throws Exception {
        JSONObject initJson = new JSONObject();
            
       initJson.put("deviceInfo", getDeviceInfo());
            
        MainActivity.setAppInited();   
            
        return initJson;
    }
    
	private JSONObject getDeviceInfo() throws Exception {
        Context context = this.cordova.getActivity();
        InputStream obj = context.getResources().openRawResource(R.raw.licensing_configuration);
        String jsonText = IOUtils.readAsString(obj);
        JSONObject deviceInfoJson = new JSONObject(jsonText);       
        // versionName comes from the installed package info, not from the licensing resource.
        deviceInfoJson.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        
        // The AppsFlyer id is optional; if it cannot be read the key is simply absent and init
        // still succeeds.
        try
        {
        	deviceInfoJson.put("appFlyerID", AppsFlyerLib.getAppsFlyerUID(context));
        }
        catch(Exception exc)
        {
        	this.getLog().warn("cannot get AppFlyerID on startup.", exc);
        }
        
    	return deviceInfoJson;
	}
    
    private void clearTempFolder() throws IOException {
    	// The file the launching intent points at is excluded below so a file being opened is not
    	// removed.
    	final String fileToOpenPath = MainActivity.getOpenedFile(cordova.getActivity().getIntent());
    	
		  File tempDir = cordova.getActivity().getFileStreamPath("temp");
		  final String tempDirPath = tempDir.getAbsolutePath();
		  
		  IOUtils.deleteRecurse(tempDir, new FileFilter() {
			
		  	private static final long MILLISECONDS_PER_DAY = 86400000; // 24 * 60 * 60 * 1000;
			
			@Override
			public boolean accept(File file)
			{
				String filePath = file.getAbsolutePath();
				
				// Returns true only for entries other than the temp folder itself and the opened
				// file that were last modified more than a day ago; a file changed 25 hours ago is
				// accepted, one changed 23 hours ago is not.
				return !filePath.equals(tempDirPath) && 
						!filePath.equals(fileToOpenPath) &&
						file.lastModified() + MILLISECONDS_PER_DAY < System.currentTimeMillis();
			}
		});
  }
}
