/*
 * Builds a single-entry zip of the data and hands it to the parent HTTP store, buffering the zip
 * either in a byte array or in a temporary file. On reading, it wraps the parent's stream, peeks
 * at its first four bytes and either unzips the first entry or returns the stream untouched.
 */
package ch.vd.technical.esb.store.raft;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Store Raft qui zippe les données avant de les stocker, le zip fait en mémoire ou dans un fichier
 * temporaire, et les dézippe en les relisant. Des données stockées sans zip sont rendues telles
 * quelles.
 */
public class ZipRaftEsbStore extends RaftEsbStore {

	/**
	 * Local file header signature that every zip written by zip() starts with.
	 */
	private static final byte[]	ZIP_MAGIC	= { 'P', 'K', 3, 4 };

	private boolean				inMemory	= true;

	public void setInMemory(boolean inMemory) {
		this.inMemory = inMemory;
	}

	@Override
	public String store(String domain, String context, String application, InputStream in) throws Exception {
		if (inMemory) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			zip(in, zip);
			return super.store(domain, context, application, new ByteArrayInputStream(zip.toByteArray()));
		}
		// The temporary file is deleted in the finally block, whether the upload succeeds or
		// fails.
		File file = File.createTempFile("esb-store", ".zip");
		try {
			try (OutputStream out = new FileOutputStream(file)) {
				zip(in, out);
			}
			try (InputStream zipped = new FileInputStream(file)) {
				return super.store(domain, context, application, zipped);
			}
		} finally {
			file.delete();
		}
	}

	private static void zip(InputStream in, OutputStream out) throws IOException {
		// Closing the ZipOutputStream writes the zip's central directory and closes out; the
		// parent must only read the bytes after that.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("data"));
			in.transferTo(zip);
			zip.closeEntry();
		}
	}

	@Override
	public InputStream get(String reference) throws Exception {
		BufferedInputStream in = new BufferedInputStream(super.get(reference));
		// mark and reset put the peeked bytes back into the stream. Data shorter than four bytes
		// gives a shorter array that cannot match, so it is returned as it is.
		in.mark(ZIP_MAGIC.length);
		byte[] start = in.readNBytes(ZIP_MAGIC.length);
		in.reset();
		if (!Arrays.equals(start, ZIP_MAGIC)) {
			return in;
		}
		ZipInputStream zip = new ZipInputStream(in);
		// Positions the stream on the single entry, so that reads return its uncompressed bytes.
		zip.getNextEntry();
		return zip;
	}
}
