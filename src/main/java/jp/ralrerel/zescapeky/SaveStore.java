/*
 * Keeps small binary save files in app-private storage and opens image resources. Writing takes
 * two steps: startWrite records the file name, resets the offset and returns a stream over an
 * in-memory buffer, and flushToFile then splices that buffer into the existing file at the offset.
 * Every method swallows its exceptions, so a failure shows only as a null return or an unchanged
 * file.
 */
package jp.ralrerel.zescapeky;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

final class SaveStore {
	private static ByteArrayOutputStream buffer;
	private static int offset;
	private static String fileName;

	public static DataInputStream readFile(String fileName) {
		DataInputStream dis = null;
		try {
			// The whole 1 MiB array backs the returned stream, so reads past the file's end yield
			// zeros instead of an end-of-stream error.
			byte[] bytes = new byte[1048576];
			String file = fileName + ".dat";
			InputStream is = GameView.appContext.openFileInput(file);
			is.read(bytes, 0, bytes.length);
			is.close();
			dis = new DataInputStream(new ByteArrayInputStream(bytes));
		}
		catch (Exception ex) {
		}
		return dis;
	}

	public static void flushToFile() {
		try {
			byte[] fileBytes = new byte[1048576];
			byte[] newBytes;

			newBytes = buffer.toByteArray();
			int newSize = offset + newBytes.length;
			String file = fileName + ".dat";
			InputStream is = GameView.appContext.openFileInput(file);
			int fileSize = is.read(fileBytes, 0, fileBytes.length);
			is.close();
			OutputStream os = GameView.appContext.openFileOutput(file, Context.MODE_PRIVATE);
			if (offset > 0) {
				os.write(fileBytes, 0, offset);
			}
			os.write(newBytes);
			// Old bytes beyond the new data are kept. With a 100-byte file, offset 0 and 10 new
			// bytes, fileBytes[10..99] moves to the front and those 90 bytes follow the new ones,
			// so the file stays 100 bytes.
			if (newSize < fileSize) {
				for (int i = newSize, j = 0; i < fileSize; i++) {
					fileBytes[j++] = fileBytes[i];
				}
				os.write(fileBytes, 0, fileSize - newSize);
			}
			os.close();
		}
		catch (Exception ex) {
		}
	}

	public static void createFile(String fileName, int size) {
		InputStream is;
		OutputStream os;

		String file = fileName + ".dat";
		// An existing file is left untouched; only a missing one is created, filled with size zero
		// bytes.
		try {
			is = GameView.appContext.openFileInput(file);
			is.close();
		} 
		catch (FileNotFoundException e) {
			try {
				os = GameView.appContext.openFileOutput(file, Context.MODE_PRIVATE);
				byte[] fileBytes = new byte[size];
				for (int i = 0; i < size; i++) {
					fileBytes[i] = 0;
				}
				os.write(fileBytes, 0, fileBytes.length);
				os.close();
			}
			catch (Exception ex2)  {
			}
		}
		catch (Exception ex) {
		}
	}

	public static DataOutputStream startWrite(String name) {
		fileName = name;
		offset = 0;
		buffer = new ByteArrayOutputStream();
		return new DataOutputStream(buffer);
	}

	public static InputStream openResource(String resName) {
		int rid;
		InputStream is = null;
		try {
			// Prefers a high-resolution variant, so "title.png" is first tried as "title-i2x.png",
			// and records in ImageLoader.isHiRes which one was found.
			String hiResName = resName.replaceAll("\\.", "-i2x\\.");
			rid = DrawableResolver.findResourceId(hiResName);
			if (rid != -1) {
				ImageLoader.isHiRes = true;
			} else {
				rid = DrawableResolver.findResourceId(resName);
				ImageLoader.isHiRes = false;
			}
			is = GameView.appContext.getResources().openRawResource(rid);
		}
		catch (Exception ex) {
		}
		return is;
	}

}
