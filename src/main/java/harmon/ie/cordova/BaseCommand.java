/*
 * Base for Cordova plugins that turns each action name sent from JavaScript into a call to a
 * public method named onAction plus the capitalized action, taking the callback id and a
 * JSONObject of arguments. execute finds that method by reflection, wraps the first argument into
 * a JSONObject if needed, and converts the method's return value into a PluginResult; a thrown
 * exception becomes an ERROR result carrying its message. Actions that must run on the UI thread
 * use executeOnUIThread, which returns a kept-open NO_RESULT at once and later answers the same
 * callback id with success or error.
 */
package harmon.ie.cordova;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCommand extends Plugin {

	/**
	 * Work run later on the UI thread; its return value is converted exactly as a direct action
	 * method's would be.
	 */
	public interface AsyncCommand {
		Object execute(String callbackId, JSONObject args) throws Exception;
	}

	private static final Logger NATIVE_LOG = LoggerFactory.getLogger("native");

	protected Logger getLog() {
		return NATIVE_LOG;
	}

	@Override
	public final PluginResult execute(String action, JSONArray args, String callbackId) {
		// Every action except log is traced at debug level.
		if (!action.equals("log")) {
			getLog().debug("execute: " + action + ",  args: " + args + ", callbackId: " + callbackId);
		}
		PluginResult pluginResult;
		try {
			// Example: action "readPage" becomes "onActionReadPage". An empty action makes
			// substring throw, which the catch below turns into an ERROR result.
			String methodName = String.format("onAction%s%s", action.substring(0, 1).toUpperCase(), action.substring(1));
			Method method = null;
			try {
				// getMethod finds only public methods, inherited ones included, so an action
				// method must be public and take exactly (String, JSONObject).
				method = getClass().getMethod(methodName, String.class, JSONObject.class);
			} catch (NoSuchMethodException e) {
			}
			// An action with no matching method gets INVALID_ACTION rather than an ERROR.
			if (method == null) {
				pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
				return pluginResult;
			}
			// if args is JSONObject pass it, if not we can assume that this
			// action has only one string argument,
			// wrap it with JSONObject and add it as raw property
			Object argObject = args.get(0);
			JSONObject jsonObject;
			if (argObject instanceof JSONObject) {
				jsonObject = (JSONObject) argObject;
			} else {
				jsonObject = new JSONObject();
				jsonObject.put("raw", argObject.toString());
			}
			
			Object result = method.invoke(this, callbackId, jsonObject);
			pluginResult = buildPluginResultFromMethodResult(result);
		} catch (Exception e) {
			// Reflection wraps whatever the action method threw; unwrapping makes the log and the
			// reply message show the method's own exception.
			if (e instanceof InvocationTargetException) {
				// unwrap the actual error
				e = (Exception) ((InvocationTargetException) e).getTargetException();
			}
			getLog().error("Failed to execute " + action + " with args " + args, e);
			try {
				JSONObject errorObj = new JSONObject();
				errorObj.put("message", e.getMessage());
				pluginResult = new PluginResult(PluginResult.Status.ERROR, errorObj);
			} catch (JSONException je) {
				getLog().error("Failed to set error message for " + action, je);
				pluginResult = new PluginResult(PluginResult.Status.ERROR);
			}
		}
		getLog().debug(pluginResult.getJSONString());
		return pluginResult;
	}

	protected PluginResult executeOnUIThread(final String callbackId, final JSONObject args, final AsyncCommand command) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// This runs on the UI thread after execute has already returned the delayed
					// result, so the outcome can only reach JavaScript through success or error on
					// callbackId.
					Object resultObject = command.execute(callbackId, args);
					PluginResult result = buildPluginResultFromMethodResult(resultObject);
					success(result, callbackId);
				} catch (Exception e) {
					getLog().error("Failed to execute AsyncCommand with args " + args, e);
					error(e.getMessage(), callbackId);
				}
			}
		};
		cordova.getActivity().runOnUiThread(runnable);
		return createDelayedResult();
	}

	/**
	 * Maps an action's return value to an OK result: null becomes an empty string, a PluginResult
	 * passes through unchanged, JSON and Boolean values are sent as they are, and anything else is
	 * sent as its toString. So a void action method replies OK with "".
	 */
	protected PluginResult buildPluginResultFromMethodResult(Object result) {
		PluginResult pluginResult;
		if (result == null) {
			// in case it is null we probably want to send it back to javascript
			pluginResult = new PluginResult(PluginResult.Status.OK, "");
		} else if (result instanceof PluginResult) {
			pluginResult = (PluginResult) result;
		} else if (result instanceof JSONObject) {
			pluginResult = new PluginResult(PluginResult.Status.OK, (JSONObject) result);
		} else if (result instanceof JSONArray) {
			pluginResult = new PluginResult(PluginResult.Status.OK, (JSONArray) result);
		} else if (result instanceof Boolean) {
			pluginResult = new PluginResult(PluginResult.Status.OK, (Boolean) result);
		} else {
			pluginResult = new PluginResult(PluginResult.Status.OK, result.toString());
		}
		return pluginResult;
	}

	/**
	 * NO_RESULT with keepCallback leaves the JavaScript callback registered, so a later success or
	 * error can still be delivered for the same callback id.
	 */
	protected PluginResult createDelayedResult() {
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	/**
	 * An OK result that keeps the callback open, for sending intermediate messages before the
	 * final reply.
	 */
	protected PluginResult createProgressResult(JSONObject message) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		return result;
	}

}
