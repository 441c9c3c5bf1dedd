/*
 * Extracts each entry of the zip file named by zipFile into destDir, in archive order. It creates
 * directories as needed and overwrites existing files.
 */
package tcl.lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip archive under a destination directory, making the
 * directories the entries name.
 */
class UnZipper {

	private final File	destDir;

	private final String	zipFile;

	UnZipper(File destDir, String zipFile) {
		this.destDir = destDir;
		this.zipFile = zipFile;
	}

	void unzip() throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(destDir, entry.getName());
				// Canonical paths are compared, so an entry whose name resolves outside destDir,
				// for example through "..", stops extraction with an IOException; entries already
				// written stay on disk.
				if (!outFile.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
					throw new IOException("zip entry is outside the destination directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// A file entry may come before its directory entry, so the parent directory is
				// created for each file.
				outFile.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
