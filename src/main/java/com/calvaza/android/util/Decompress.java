/*
 * Extracts a zip archive into a destination directory. The constructor records both paths and
 * creates the destination. UnZipFile then empties and recreates that directory and reads each
 * entry through one ZipInputStream. Directory entries, and the parent path of each file entry,
 * become directories; file bytes are copied through a 1 KB buffer. Any failure returns false.
 */
package com.calvaza.android.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class Decompress {
    private final String _zipFile;
    private final String _unzip_location;

    public Decompress(String zipFile, String unzipLocation) {
        _zipFile = zipFile;
        _unzip_location = unzipLocation;

        _dirChecker("");
    }

    /**
     * Resolves dir under the destination and creates it with any missing parents; an empty string
     * targets the destination itself.
     */
    private void _dirChecker(String dir) {
        File f = new File(_unzip_location + File.separator + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public static void recursiveRemove(File f)
    {
    	Utils.Files.deleteRecursive(f);
    }
    
    /**
     * Returns true only once the archive has been read to its end. The old destination contents
     * are removed before the first entry is read, so a failure partway leaves the directory empty
     * or partly filled.
     */
    public boolean UnZipFile() {
        FileInputStream fin;
        
        File zipfile = new File(_zipFile);
        File dstDir = new File(_unzip_location);
        
        try {
            fin = new FileInputStream(zipfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // a missing zip leaves the destination as it was
            return false;
        }
        
		try {

			if (!dstDir.exists()) {

				dstDir.mkdirs();
				dstDir.createNewFile();
			} else {

				//recursive remove directory
				recursiveRemove(dstDir);
				dstDir.delete();
				dstDir.mkdirs();
			}
			
			ZipInputStream zin = new ZipInputStream(fin);

			ZipEntry ze = null;
			byte[] buffer = new byte[1024];

			while ((ze = zin.getNextEntry()) != null) {

				String path = ze.getName();

				// skip entries that would be written outside the destination directory
				if (!new File(_unzip_location, path).getCanonicalPath()
						.startsWith(dstDir.getCanonicalPath() + File.separator)) {
					continue;
				}

				if (ze.isDirectory()) {

					File unzipFile = new File(_unzip_location, path);

					if (!unzipFile.isDirectory()) {

						unzipFile.mkdirs();
					}
				} else {

					// Very important -get sub-dir from the path
					int slash = path.lastIndexOf("/");
					// For an entry named maps/a/b.png this yields maps/a, which is created before
					// writing; a bare name such as b.png yields an empty string and no directory
					// is made.
					String entryDir = slash >= 0 ? path.substring(0, slash) : "";
					if (!TextUtils.isEmpty(entryDir)) {

						File s = new File(_unzip_location, entryDir);

						if (!s.exists()) {

							s.mkdirs();
						}
					}
					try (FileOutputStream fout = new FileOutputStream(new File(_unzip_location, path))) {
					
						int read = 0;
						while ((read = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, read);
						}
					}
					zin.closeEntry();
				}
			}
			zin.close();

		} catch (Exception e) {

			// Any I/O failure ends here as false.
			e.printStackTrace();
			return false;
		} finally {
			// Runs on both the failing and the succeeding path, and swallows any IOException from
			// closing.
			IOUtils.closeQuietly(fin);
		}

		return true;
	}
}
