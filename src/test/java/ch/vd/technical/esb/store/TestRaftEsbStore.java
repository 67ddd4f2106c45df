package ch.vd.technical.esb.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.util.FileCopyUtils;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:applicationContext.xml" })
public class TestRaftEsbStore {

	// The stored file's length is the expected size for every round-trip check.
	File							file			= new File("src/test/resources/small.xml");
	String						domain			= "junitDomain";

	String						context			= "junitContext";

	String						application		= "junitApplication";

	@Autowired
	@Qualifier("raftEsbStore")
	EsbStore						standardStore;

	@Autowired
	@Qualifier("inMemoryStore")
	EsbStore						zipMemoryStore;

	@Autowired
	@Qualifier("inFileStore")
	EsbStore						zipFileStore;

	@AfterClass
	public static void cleanup() {
	}

	@Test
	public void testStandardStore() {
		genericTestStore(standardStore);
	}

	@Test
	public void testZipMemoryStore() {
		genericTestStore(zipMemoryStore);
	}

	@Test
	public void testZipFileStore() {
		genericTestStore(zipFileStore);
	}

	@Test
	public void testGetUnzippedStream() {
		// The stream is closed by try-with-resources even when the store call or an assertion
		// fails.
		try (InputStream data = new FileInputStream(file)) {
			// Store 
			String reference = standardStore.store(domain, "junitContext", "junitApplication", data);
			// Verify
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads a reference written by the standard store through the zip store and expects
			// the plain file length.
			InputStream in = zipMemoryStore.get(reference);
			FileCopyUtils.copy(in, out);
			Assert.assertEquals(out.toByteArray().length, file.length());

			// Verify
			out = new ByteArrayOutputStream();
			in = zipFileStore.get(reference);
			FileCopyUtils.copy(in, out);
			Assert.assertEquals(out.toByteArray().length, file.length());
		} catch (Exception e) {
			// The stack trace is printed because Assert.fail here has no message to show the
			// cause.
			e.printStackTrace();
			Assert.fail();
		}
	}

	// The zip stores keep a zip of the data in the document store, not the data itself.
	@Test
	public void testZipStoresKeepZippedData() throws Exception {
		for (EsbStore store : new EsbStore[] { zipMemoryStore, zipFileStore }) {
			try (InputStream data = new FileInputStream(file)) {
				String reference = store.store(domain, context, application, data);
				// Reading through the standard store returns the bytes the zip store kept, which
				// must open as a zip archive.
				ZipInputStream zip = new ZipInputStream(standardStore.get(reference));
				Assert.assertNotNull(zip.getNextEntry());
				// readAllBytes stops at the end of the current entry, so this compares only the
				// first entry's size with the file length.
				Assert.assertEquals(file.length(), zip.readAllBytes().length);
			}
		}
	}

	// Shared round trip for one store: store the file, check the reference scheme, read it back
	// and compare lengths; any exception fails the test with its message.
	private void genericTestStore(EsbStore store) {
		try (InputStream data = new FileInputStream(file)) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String reference = store.store(domain, "junitContext", "junitApplication", data);
			// Verify
			Assert.assertTrue(reference.startsWith("http://"));
			InputStream in = store.get(reference);
			FileCopyUtils.copy(in, out);
			Assert.assertEquals(out.toByteArray().length, file.length());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}

}
