/*
 * Assembles the JSON result returned to the web layer. The constructor records the URL after
 * redirects, status code and status text; setHeaders adds the headers and setResponseBody adds
 * either the saved file's path or the body text. Whether the body goes to a file depends only on
 * whether RequestArgs has a response file.
 */
package harmon.ie.cordova.plugins.httpRequest;

import harmon.ie.core.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseBuilder {
	RequestArgs connArgs;
	JSONObject response;

	
	public ResponseBuilder(RequestArgs requestArgs, URL actualUrl, int code, String text) throws JSONException {
		this.connArgs = requestArgs;
		this.response = new JSONObject();
		this.response.put("requestURL", actualUrl.toString());
		this.response.put("status", code);
		this.response.put("statusText", text);
	}
	
	public void setResponseBody(InputStream is) throws Exception {

		File responseFile = this.connArgs.getResponseFile();
		if(responseFile != null)
		{
			try {	
				IOUtils.ensurePathExists(responseFile);
				IOUtils.writeToFile(is, responseFile, true);
			} catch(Exception ex) {
				// Any write failure is rethrown with the target path so the caller sees where
				// saving failed.
				throw new Exception("Cannot save response to path " + responseFile.getAbsolutePath(), ex);
			} 
			response.put("responseFilePath", responseFile.getAbsolutePath());		
		} else {
			// Without a response file the whole body is read into memory as text.
			String text = IOUtils.readAsString(is);
			response.put("responseText", text);
		}
	}

	public void setHeaders(Map<String, List<String>> headers) throws JSONException {
		JSONObject responseHeaders = new JSONObject();

		for(Map.Entry<String, List<String>> responseHeader : headers.entrySet()) {
			String headerName = responseHeader.getKey();
			if(headerName != null) {
				for(String headerValue: responseHeader.getValue()) {
					// Repeated values are joined with ", ", e.g. Set-Cookie "a=1" and "b=2" become
					// "a=1, b=2"; entries with a null name are skipped.
					responseHeaders.put(headerName, responseHeaders.has(headerName) ? responseHeaders.getString(headerName) + ", " + headerValue : headerValue);
				}
			}
		}
		
		this.response.put("headers", responseHeaders);
	}
	
	public JSONObject getResponse() {
		return this.response;
	}
}
