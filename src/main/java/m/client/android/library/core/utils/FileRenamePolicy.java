/*
 * Picks a file name that does not clash by adding a bracketed counter before the extension, or at
 * the end of a name that has no dot.
 */
package m.client.android.library.core.utils;

import java.io.File;

/**
 * File 이름을 변경한다. 이름이 동일한 파일이 존재할 경우 숫자를 붙여서 변경한다.
 */
public class FileRenamePolicy {

	public File rename(File oldFile) {
		File newFile = oldFile;
		if (newFile.exists()) {
			int count = 0;
			String newName = newFile.getName();
			String modifiedName = newName;

			int dotPos = newName.lastIndexOf(".");
			String fileName;
			String fileExt;

			if (dotPos != -1) {
				fileName = newName.substring(0, dotPos);
				fileExt = newName.substring(dotPos); // includes "."
			} else {
				fileName = newName;
				fileExt = "";
			}

			// Gives up after 9999 tries and returns the last candidate, even if it exists; e.g.
			// "a.txt" with "a(1).txt" taken returns "a(2).txt".
			while (newFile.exists() && count < 9999) {
				count++;
				modifiedName = fileName + "(" + count + ")" + fileExt;
				newFile = new File(newFile.getParent(), modifiedName);
			}
		}
		return newFile;
	}

}
