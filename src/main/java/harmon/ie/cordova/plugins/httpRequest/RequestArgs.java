/*
 * Parses the request JSON from the web layer into values with defaults: GET method, no
 * credentials, SSL validation on, redirects followed and a 3000 ms timeout. When the response is
 * to be saved without a target path, the file name comes from the URL's last path segment under
 * the temp folder and is rejected if it resolves outside that folder. The body is read from a file
 * when a path is given, else taken from the body string.
 */
package harmon.ie.cordova.plugins.httpRequest;

import harmon.ie.core.IOUtils;
import harmon.ie.core.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RequestArgs {
	private URL url;
	private String method;
	private byte[] body;
	private File responseFile;
	private boolean persistFile;
	private String username;
	private String password;
	private boolean validateSSL;
	private boolean autoRedirect;
	private int timeoutMilliSec;
	private HashMap<String, List<String>> headers;

	public RequestArgs(JSONObject requestArgs, File filesDir) throws Exception {
		try {
			// A missing url is rethrown with a clear message; a malformed one throws
			// MalformedURLException unchanged.
			this.url = new URL(requestArgs.getString("url"));
		} catch(JSONException ex) {
			throw new Exception("A request must have a url.", ex);
		}
		
		// Uppercased so "post" becomes "POST" for the method checks in HttpRequestCommand.
		this.method = requestArgs.optString("method", "GET").toUpperCase();
		this.username = requestArgs.optString("user", null);
		this.password = requestArgs.optString("password", null);

		boolean saveToFile = requestArgs.optBoolean("saveResponseToFile", false);
		if(saveToFile) {
			String targetPath = requestArgs.optString("targetPath", null);
			if(targetPath == null) {
				// The limit -1 keeps a trailing empty segment, so a path ending in "/" gives an
				// empty name and the target is the temp folder itself, which the check below
				// accepts.
				String[] splittedUrl = this.url.getPath().split("/", -1);
				// E.g. "/docs/a%20b.docx" gives "temp/a b.docx"; decoding also turns "..%2F..%2Fx"
				// into "temp/../../x", which the canonical check below rejects.
				targetPath = URLDecoder.decode("temp/" + splittedUrl[splittedUrl.length - 1].replace("%20", " "), "UTF-8");
				if(!isWithinFolder(new File(filesDir, "temp"), new File(filesDir, targetPath))) {
					throw new Exception("Invalid response file name in url.");
				}
			}

			// A targetPath given in the request is used as-is, relative to filesDir.
			this.responseFile = new File(filesDir, targetPath);
		}		
		
		String bodyFilePath = requestArgs.optString("bodyFilePath", null);
		String rawBody = requestArgs.optString("body", null);
		
		// A bodyFilePath takes priority over body; the string is encoded with the platform default
		// charset.
		this.body = bodyFilePath != null ? 
			IOUtils.readAsBinary(new File(bodyFilePath)) : (rawBody != null ? rawBody.getBytes() : null);
		

		this.persistFile = requestArgs.optBoolean("persistFile", false);
		
		// validateSSL may be a boolean or an integer; when absent it defaults to true.
		this.validateSSL = Utils.isBoolOrIntTrue(requestArgs.has("validateSSL") ? requestArgs.get("validateSSL") : true);
		
		this.autoRedirect = requestArgs.optBoolean("autoRedirect", true);
		
		this.timeoutMilliSec = requestArgs.optInt("timeoutMilliSec", 3000);
		
		this.headers = new HashMap<String, List<String>>();
		JSONArray headersJsonArray = requestArgs.optJSONArray("headers");
		
		if(headersJsonArray != null) {
			for(int i = 0; i < headersJsonArray.length(); i++) {
				JSONObject header = headersJsonArray.getJSONObject(i);
				ArrayList<String> values = new ArrayList<String>();
				// One value per name; a name repeated in the array keeps only its last value.
				values.add(header.getString("value"));
				this.headers.put(header.getString("name"), values);
			}
		}
	}
	
	private static boolean isWithinFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Comparing with a trailing separator stops a sibling such as "/f/temp2/x" from matching
		// folder "/f/temp".
		return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
	}
	
	public URL getUrl() {
		return this.url;
	}
	
	public String getMethod() {
		return this.method;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public byte[] getBody() {
		return this.body;
	}
	
	public File getResponseFile() {
		return this.responseFile;
	}
	
	public boolean isPersistFile() {
		return this.persistFile;
	}
	
	public boolean isValidateSSL() {
		return this.validateSSL;
	}
	
	public boolean isAutoRedirect() {
		return this.autoRedirect;
	}
	
	public int getTimeoutMilliSec() {
		return this.timeoutMilliSec;
	}
	
	public Map<String, List<String>> getHeaders() {
		return this.headers;
	}
}
