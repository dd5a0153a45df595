package er.kj.iy.libs.core.io;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/**
	 * Makes the missing parent folders and the file; null when the file can't be had.
	 */
	public static File prepareFile(File file) {
		final File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			return null;
		}
		return file.isFile() ? file : null;
	}
}
