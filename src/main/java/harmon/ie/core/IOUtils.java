/*
 * Whole-stream reads into memory (bytes or UTF-8 text), buffered stream copying, byte and string
 * writes, recursive deletion, and importing a file shared through an Intent into the app's private
 * temp directory. Every read and file write funnels through copyStreams, so its closing rules
 * decide which streams end up closed. saveFileFromIntent chains getIntentUri, a FileInfo built
 * from the URI or a content query, a file-name check, and a copy into filesDir/temp.
 */
package harmon.ie.core;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import harmon.ie.HarmonieApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	/**
	 * Accepts every entry, so the one-argument deleteRecurse removes the whole tree.
	 */
	private final static FileFilter TRUE_FOR_ALL_FILTER = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			return true;
		}
	};

	public static byte[] readAsBinary(File file) throws IOException {
		return readAsBinary(new FileInputStream(file), true);
	}

	public static String readAsString(File file) throws IOException {

		// The whole file is held in memory before UTF-8 decoding, and the FileInputStream is
		// closed afterwards.
		return read(new FileInputStream(file), true).toString("UTF-8");
	}

	public static String readAsString(InputStream istream) throws IOException {
		return readAsString(istream, true);
	}

	public static String readAsString(InputStream istream, boolean shouldClose) throws IOException {
		return read(istream, shouldClose).toString("UTF-8");
	}

	public static byte[] readAsBinary(InputStream istream, boolean shouldClose) throws IOException {
		return read(istream, shouldClose).toByteArray();
	}

	/**
	 * copyStreams closes the ByteArrayOutputStream, but its buffer stays readable afterwards.
	 * shouldClose governs only the input, which the finally closes even when copying throws.
	 */
	private static ByteArrayOutputStream read(InputStream istream, boolean shouldClose) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			copyStreams(istream, bos, true);
		} finally {
			if (shouldClose) {
				istream.close();
			}
		}
		return bos;
	}

	/**
	 * Reads 1 KB at a time and never closes fromStream, so the caller owns it. Closing the
	 * BufferedOutputStream also closes toStream. The running count resets at the first check above
	 * 1,048,576 bytes, which with full 1 KB reads is after the 1025th read.
	 */
	public static void copyStreams(InputStream fromStream, OutputStream toStream, boolean shouldCloseOutput) throws IOException {
		byte[] buffer = new byte[1024];
		BufferedInputStream bis = new BufferedInputStream(fromStream);
		BufferedOutputStream bos = new BufferedOutputStream(toStream);

		try {
			int numRead = bis.read(buffer);
			int totalRead = numRead;
			while (numRead != -1) {
				bos.write(buffer, 0, numRead);
				// Flush after every megabyte written
				if (totalRead > 1024 * 1024) {
					totalRead = 0;
					bos.flush();
				}
				numRead = bis.read(buffer);
				totalRead += numRead;
			}
			bos.flush();
		} finally {
			if (shouldCloseOutput) {
				bos.close();
			}
		}
	}

	/**
	 * The data is flushed even when the stream is left open, so the bytes reach the underlying
	 * stream before return.
	 */
	public static void write(byte[] data, OutputStream toStream, boolean shouldClose) throws IOException {
		toStream.write(data);
		toStream.flush();

		if (shouldClose) {
			toStream.close();
		}
	}

	public static void write(byte[] data, File file) throws IOException {
		FileOutputStream stream = new FileOutputStream(file);
		write(data, stream, true);
	}

	/**
	 * writeBytes keeps only the low 8 bits of each char, so 'é' (U+00E9) becomes the single byte
	 * 0xE9, while writeAsString emits UTF-8. Closing wr also closes toStream.
	 */
	public static void writeAsBinary(String data, OutputStream toStream, boolean shouldClose) throws IOException {
		DataOutputStream wr = new DataOutputStream(toStream);
		wr.writeBytes(data);
		wr.flush();

		if (shouldClose) {
			wr.close();
		}
	}

	public static void writeAsString(String data, File file) throws IOException {
		FileOutputStream stream = new FileOutputStream(file);
		writeAsString(data, stream, true);
	}

	public static void writeAsString(String data, FileOutputStream fileOutputStream, boolean shouldClose) throws IOException {
		byte[] byteData = data.getBytes("UTF-8");
		fileOutputStream.write(byteData);
		fileOutputStream.flush();

		if (shouldClose) {
			fileOutputStream.close();
		}
	}

	/**
	 * The file stream is always closed by copyStreams; the input is closed only when shouldClose
	 * is set.
	 */
	public static void writeToFile(InputStream is, File file, Boolean shouldClose) throws IOException {

		IOUtils.copyStreams(is, new FileOutputStream(file), true);

		if (shouldClose) {
			is.close();
		}
	}

	/**
	 * Returns the absolute path of the copy under filesDir/temp. Throws FileNotFoundException when
	 * the Intent carries no URI, and UnsupportedOperationException for actions other than SEND and
	 * VIEW.
	 */
	public static String saveFileFromIntent(Intent intent, ContentResolver contentResolver) throws Exception {

		Uri uri = getIntentUri(intent);
		if (uri == null) {
			throw new FileNotFoundException("No file in intent " + intent);
		}

		FileInfo fileInfo;
		// A file URI gives the path directly, with the name taken from its last segment; any other
		// scheme is looked up through the content resolver.
		if (uri.getScheme().equals("file")) {
			fileInfo = new FileInfo(uri.getPath());
		} else {
			fileInfo = IOUtils.getContentFileInfo(uri, contentResolver);
		}

		String filePath = fileInfo.getPath();

		File tempDir = new File(HarmonieApplication.getContext().getFilesDir(), "temp");
		// Only the last name component is kept, with '%' replaced by '_', so "report%201.pdf"
		// becomes "report_201.pdf". A name such as ".." still resolves to filesDir itself, not
		// under temp/, so the canonical-path check rejects it.
		File file = new File(tempDir, new File(fileInfo.getDecodedName()).getName());
		if (!file.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name: " + fileInfo.getName());
		}

		InputStream stream;
		// With no known filesystem path, or a path that is itself a content URI, the data is read
		// through the resolver; otherwise the file is opened directly.
		if (filePath == null || filePath.startsWith("content")) {
			stream = contentResolver.openInputStream(uri);
		} else {
			stream = new FileInputStream(filePath);
		}

		// The temp directory must exist before FileOutputStream opens the target, and an existing
		// file of the same name is truncated. The output is closed by copyStreams and the input by
		// the finally.
		ensurePathExists(file);
		try {
			copyStreams(stream, new FileOutputStream(file), true);
		} finally {
			stream.close();
		}

		return file.getAbsolutePath();
	}

	public static void ensurePathExists(File file) {
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * Children are deleted before their parent, so a directory is empty by the time delete is
	 * tried on it. The filter is tested per entry, and children are visited even when their parent
	 * is rejected. A failed delete throws only when the entry lists nothing (a plain file or an
	 * empty directory), so a directory still holding kept entries remains without error. A missing
	 * root is a no-op.
	 */
	public static void deleteRecurse(File root, FileFilter filter) throws IOException {

		if (root.exists()) {
			if (root.isDirectory()) {
				for (File f : root.listFiles()) {
					deleteRecurse(f, filter);
				}
			}

			if (filter.accept(root) && !root.delete()) {
				String[] namesList = root.list();
				if (namesList == null || namesList.length == 0) {
					throw new FileNotFoundException("Failed to delete file: " + root);
				}
			}
		}
	}

	public static void deleteRecurse(File root) throws IOException {
		deleteRecurse(root, TRUE_FOR_ALL_FILTER);
	}

	/**
	 * SEND carries the URI in EXTRA_STREAM and VIEW in the data field; either may yield null,
	 * which the caller turns into FileNotFoundException.
	 */
	private static Uri getIntentUri(Intent intent) throws Exception {

		Uri uri = null;

		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

		} else if (Intent.ACTION_VIEW.equals(action)) {
			uri = intent.getData();

		} else {
			throw new UnsupportedOperationException("Action is not supported " + action);
		}

		return uri;
	}

	/**
	 * Reads only the first row; a column the provider does not expose yields null. A null path
	 * later makes saveFileFromIntent read through the resolver.
	 */
	private static FileInfo getContentFileInfo(Uri uri, ContentResolver contentResolver) {

		Cursor cursor = contentResolver.query(uri, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);

		String filePath, fileName;
		try {
			cursor.moveToFirst();
			int filePathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

			filePath = filePathIndex < 0 ? null : cursor.getString(filePathIndex);
			fileName = fileNameIndex < 0 ? null : cursor.getString(fileNameIndex);
		} finally {
			cursor.close();
		}

		return new FileInfo(filePath, fileName);
	}

	/**
	 * Pairs a display name with an optional filesystem path; the one-argument constructor derives
	 * the name from the path's last segment.
	 */
	private static class FileInfo {
		private String _name;
		private String _path;

		public FileInfo(String path) {
			this._name = new File(path).getName();
			this._path = path;
		}

		public FileInfo(String path, String name) {
			this._name = name;
			this._path = path;
		}

		public String getName() {
			return _name;
		}

		public String getDecodedName() {
			return _name.replace("%", "_");
		}

		public String getPath() {
			return _path;
		}
	}
}
