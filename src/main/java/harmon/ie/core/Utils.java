/*
 * File, reflection, MIME-type, value-conversion and screen helpers. Every file helper resolves its
 * path through getFilePath: paths starting with "/" are used as-is, others sit under the app's
 * files directory. Copy helpers report failure by logging and returning null; read, write and
 * remove helpers return null or false instead of throwing. The screen helpers compute the physical
 * diagonal and the current orientation as an ActivityInfo constant.
 */
package harmon.ie.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

import harmon.ie.HarmonieApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static final Logger NATIVE_LOG = LoggerFactory.getLogger("native");

	/**
	 * The constructor is matched on the exact runtime classes of args, so an Integer argument will
	 * not match an int parameter. A null element throws NullPointerException, and a null array
	 * uses the no-argument constructor.
	 */
	static public Object createClassForName(String name, Object[] args) throws IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		Object returnValue = null;
		Class<?> cls = Class.forName(name);
		if (args == null) {
			returnValue = cls.newInstance();
		} else {
			Class<?>[] cArgs = new Class[args.length];

			for (int i = 0; i < cArgs.length; ++i) {
				cArgs[i] = args[i].getClass();
			}

			Constructor<?> cst = cls.getConstructor(cArgs);
			returnValue = cst.newInstance(args);
		}
		return returnValue;
	}

	/**
	 * Falls back to a case-insensitive .msg or .eml match when the platform table has no entry;
	 * otherwise the result may be null.
	 */
	static public String guessContentTypeFromName(String fileName) {
		String contentType = URLConnection.guessContentTypeFromName(fileName);

		if (contentType == null) {
			fileName = fileName.toLowerCase();

			if (fileName.endsWith(".msg")) {
				contentType = "application/vnd.ms-outlook";
			} else if (fileName.endsWith(".eml")) {
				contentType = "application/eml";
			}
		}

		return contentType;
	}

	/**
	 * "logs/a.txt" resolves to <filesDir>/logs/a.txt, while "/sdcard/a.txt" is used unchanged.
	 */
	private static File getFilePath(String filePath) {
		File file = null;

		// Absolute path
		boolean abs = filePath.startsWith("/");

		if (abs) {
			file = new File(filePath);
		} else {
			Context appctx = HarmonieApplication.getContext();
			File filesDir = appctx.getFilesDir();
			file = new File(filesDir, filePath);
		}
		return file;
	}

	/**
	 * Sums file lengths recursively. Subdirectories are passed as absolute paths, so the recursion
	 * always takes the absolute branch. A missing directory gives 0.
	 */
	public static long dirSize(String dirPath) {
		File dir = getFilePath(dirPath);

		long size = 0;
		if (dir.exists()) {

			File[] fileList = dir.listFiles();
			for (File file : fileList) {
				if (file.isDirectory()) {
					size = size + dirSize(file.getAbsolutePath());
				}

				else{
					size = size + file.length();
				}
			}
		}
		return size;
	}

	/**
	 * dest names a directory, created if missing, and the file is copied into it under its own
	 * name. src "a/b.txt" with dest "out" gives <filesDir>/out/b.txt. Returns null when the source
	 * is missing, the directory cannot be created, or the copy throws.
	 */
	static public String copyFile(String src, String dest) {

		String destPath = null;

		NATIVE_LOG.debug("Copy file, from: " + src + ", to:" + dest);

		File srcFile = getFilePath(src);

		if (!srcFile.exists()) {
			NATIVE_LOG.error("Copy file: source file does not exist: "
					+ srcFile.getAbsolutePath());

		} else {

			NATIVE_LOG.debug("Copy file: source file exists");

			File destFile = getFilePath(dest);

			if(!destFile.exists()){

				boolean status = destFile.mkdirs();
				if (!status) {
					NATIVE_LOG
							.error("Copy file: failed creating destination folder "
									+ destFile.getAbsolutePath());

					return null;
				}
			}
			
			destFile = new File(destFile.getAbsoluteFile(), srcFile.getName());
			destPath = destFile.getAbsolutePath();

			NATIVE_LOG.debug("Copy file, destPath: " + destPath);

			try {
				copyAction(srcFile, destFile);
				
				NATIVE_LOG.debug("Copy file: performing copy to path: "
						+ destPath);
				
				destPath = destFile.getAbsolutePath();

			} catch (Exception fnfe) {
				NATIVE_LOG.error("Copy file: failed to copy file to path:"
						+ destPath);
				destPath = null;
			}
		}
		return destPath;
	}

	/**
	 * The whole source is transferred in one transferTo call starting at position 0, and both
	 * streams are closed even when it throws.
	 */
	private static void copyAction(File srcFile, File destFile) throws FileNotFoundException, IOException {

		FileInputStream istream = new FileInputStream(srcFile);
		FileOutputStream ostream = new FileOutputStream(destFile);
		
		FileChannel iChannel = istream.getChannel();
		FileChannel oChannel = ostream.getChannel();
		try {
			iChannel.transferTo(0, iChannel.size(), oChannel);
		} finally {
			istream.close();
			ostream.close();
			iChannel.close();
			oChannel.close();
		}
	}

	static public boolean isExists(String filePath) {
		File file = getFilePath(filePath);
		return file.exists();
	}

	/**
	 * Returns null when the file cannot be read, and the IOException is discarded.
	 */
	static public String readFile(String filePath) {
		String content = null;

		try {
			File file = getFilePath(filePath);
			content = IOUtils.readAsString(file);

		} catch (IOException e) {
		}

		return content;
	}

	/**
	 * Depth-first removal that stops at the first failure and returns false, which can leave part
	 * of a tree deleted.
	 */
	static public boolean removeFile(String filePath) {
		File file = getFilePath(filePath);

		if (file.isDirectory()) {
			for (File child : file.listFiles())
				if (!removeFile(child.getAbsolutePath())) {
					return false;
				}
		}

		return file.delete();
	}

	/**
	 * Creates missing parent directories first; a write failure yields false instead of an
	 * exception.
	 */
	static public boolean writeFile(String filePath, String data) {

		boolean success = true;

		File file = getFilePath(filePath);
		File parentFile = file.getParentFile();
		parentFile.mkdirs();

		try {
			IOUtils.writeAsString(data, file);

		} catch (IOException e) {
			success = false;
		}

		return success;
	}

	/**
	 * An Integer counts as true only when it is exactly 1, so 2 gives false. Any other type,
	 * including null, throws.
	 */
	public static boolean isBoolOrIntTrue(Object x) throws Exception {
		boolean bReturn = true;
		if (x instanceof Boolean) {
			bReturn = (Boolean) x;
		} else if (x instanceof Integer) {
			if ((Integer) x != 1) {
				bReturn = false;
			}
		} else {
			throw new Exception("Not and integer or boolean");
		}

		return bReturn;
	}

	public static String decodeUrlAndHtmlEscapes(String url) throws UnsupportedEncodingException {

		// HTML entities are unescaped before percent-decoding, so "a&amp;b%20c" becomes "a&b c".
		// URLDecoder also turns '+' into a space.
		url = HTMLEncoder.unescapeHTML(url);

		url = URLDecoder.decode(url, "UTF-8");

		return url;
	}

	/**
	 * Both a diagonal above 9 inches and a pixel height above 750 are required. The Activity cast
	 * is reached only when the size test passes.
	 */
	static public boolean isLandscapeAllowed(Context activityContext) {
		boolean isAllowed = false;
		double screenSize = GetScreenSize(activityContext);

		if (screenSize > 9.0) {

			DisplayMetrics displayMetrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			int screenHeight = displayMetrics.heightPixels;
			if (screenHeight > 750) {
				isAllowed = true;
			}
		}

		return isAllowed;
	}

	/**
	 * density times 160 approximates dots per inch. A 1280x800 screen at density 1.0 is 8 by 5
	 * inches, so sqrt(64 + 25) gives about 9.43.
	 */
	static public double GetScreenSize(Context activityContext) {
		DisplayMetrics dm = activityContext.getResources().getDisplayMetrics();
		double density = dm.density * 160.0F;
		double x = Math.pow(dm.widthPixels / density, 2);
		double y = Math.pow(dm.heightPixels / density, 2);
		return Math.sqrt(x + y);
	}

	/**
	 * The current orientation as setRequestedOrientation takes it:
	 * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT
	 */
	static public int getScreenOrientation(Context activityContext) {

		Activity activity = (Activity) activityContext;
		int deviceDefaultOrientation = activity.getWindowManager()
				.getDefaultDisplay().getRotation();
		int glblOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Infers the device's natural orientation: tall at rotation 0/180, or wide at 90/270,
		// means a natural-portrait device. Rotations 0/180 then map to portrait and 90/270 to
		// landscape, and the else branch inverts this. A natural-landscape tablet at rotation 90
		// with 800x1280 pixels falls to the else branch and yields portrait.
		if (((deviceDefaultOrientation == Surface.ROTATION_0 || deviceDefaultOrientation == Surface.ROTATION_180) && height > width)
				|| ((deviceDefaultOrientation == Surface.ROTATION_90 || deviceDefaultOrientation == Surface.ROTATION_270) && width > height)) {
			switch (deviceDefaultOrientation) {
			case Surface.ROTATION_0:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			default:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		} else {
			switch (deviceDefaultOrientation) {
			case Surface.ROTATION_0:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				glblOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}
		return glblOrientation;
	}

}
