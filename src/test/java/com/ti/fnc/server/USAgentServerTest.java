/*
 * Starts agent instances inside this JVM through USAgentServer.main, reaches them over the
 * loopback RMI registry, and checks the remote agent and notification calls end to end. Each test
 * gets a fresh temporary folder that serves as the agent's central home, so the stored values, the
 * notification feed and the downloads belong to that test alone. Before any test body runs, the
 * setup writes a shell installer and a two-entry properties feed pointing at it, then registers
 * product P as instance "full". Download and install callbacks reach an exported Events listener,
 * and the tests compare its log with the expected order of events.
 */
package com.ti.fnc.server;

import static isus.NotificationProperty.*;
import static org.junit.Assert.*;

import isus.UpdateServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.rmi.registry.Registry;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class USAgentServerTest {
	/**
	 * Created before and deleted after each test; start() points every agent instance at its root,
	 * so one test's values and files are not seen by the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Remote stub of the instance bound as "test", disposed after every test.
	 */
	private IRemoteUSAgent agent;
	/**
	 * File URI of the properties feed; tests append ".missing" to it to get a URL that cannot be
	 * read.
	 */
	private String feed;
	/**
	 * File URI of the 38-byte shell script that feed entry 1 downloads.
	 */
	private String installer;

	/**
	 * The order matters: the feed URL and the registration are stored only after start() has moved
	 * the central home into the temporary folder.
	 */
	@Before
	public void start() throws Exception {
		agent = start("test");
		// The script creates installed.txt in its working directory and exits with 3, a nonzero
		// code that downloadAndExecuteRunsTheCommandLine can tell apart from success.
		installer = write("install.sh", "echo installed > installed.txt; exit 3").toURI().toString();
		// Keys are "<entry number>.<property name>": entry 1 is an update with a download URL, a
		// command line and an authentication question, and entry 2 is a message that sets its own
		// product code OTHER.
		feed = write("feed.properties", "1.NP_TITLE=Version 2.0\n1.NP_TYPE=update\n1.NP_DOWNLOAD_URL=" + installer
				+ "\n1.NP_COMMAND_LINE=sh install.sh\n1.NP_AUTHENTICATION_QUESTION=Serial?\n1.NP_AUTHENTICATION_NOT_ENTITLED_MSG=No.\n"
				+ "2.NP_TITLE=Welcome\n2.NP_TYPE=message\n2.NP_PRODUCT_CODE=OTHER\n").toURI().toString();
		agent.setNotificationServerURL("P", feed);
		// "full" is registered first, so it becomes the active instance of P; its install dir is
		// the temporary root.
		agent.register("Product", "1.0", "P", "full", folder.getRoot().getPath());
	}

	@After
	public void dispose() throws Exception {
		// Unbinds the instance; disposeUnbindsTheInstance shows that a later lookup of its name
		// fails.
		agent.dispose();
	}

	@Test
	public void valuesAreKeptForTheNextInstance() throws Exception {
		// Nothing is stored yet because the central home is a new, empty folder.
		assertNull(agent.getValue("S", "K"));
		agent.setValue("S", "K", "V");
		// A second instance with the same central home reads the value written by the first, so
		// the value reaches it through that shared folder.
		IRemoteUSAgent second = start("second");
		assertEquals("V", second.getValue("S", "K"));
		// The database dir is the "database" folder under the central home.
		assertEquals(new File(folder.getRoot(), "database").getPath(), second.getDatabaseDir());
		second.dispose();
	}

	@Test
	public void onlyTheActiveRegisteredInstanceGetsNotifications() throws Exception {
		// The feed's two entries give a count of 2 while "full" is active.
		assertEquals(2, agent.getNotificationCollection("P").getCount());
		agent.register("Product", "1.0", "P", "lite", "/lite");
		// Removing "lite", which is not the active instance, leaves "full" active.
		agent.unRegister("P", "lite");
		assertEquals(2, agent.getNotificationCollection("P").getCount());
		// The active instance may name a type that is no longer registered, and fetching then
		// fails.
		agent.setActiveInstance("P", "lite");
		assertCollectionFails("P");
		agent.setActiveInstance("P", "full");
		// Unregistering the active instance clears it, so fetching fails again.
		agent.unRegister("P", "full");
		assertCollectionFails("P");
		// With no active instance left, registering "lite" makes it the active one.
		agent.register("Product", "1.0", "P", "lite", "/lite");
		assertEquals(2, agent.getNotificationCollection("P").getCount());
		assertCollectionFails("UNKNOWN");
	}

	@Test
	public void connectsToAReadableFeedOnly() throws Exception {
		// The URL comes back exactly as it was stored in setup.
		assertEquals(feed, agent.getNotificationServerURL("P"));
		assertTrue(agent.isConnectedToNotificationServer("P"));
		// A URL that cannot be opened reports no connection and makes fetching fail.
		agent.setNotificationServerURL("P", feed + ".missing");
		assertFalse(agent.isConnectedToNotificationServer("P"));
		assertCollectionFails("P");
	}

	@Test
	public void intervalElapsesSinceTheLastCheck() throws Exception {
		agent.setIntervalElapse("P", 3600);
		assertEquals(3600, agent.getIntervalElapse("P"));
		// No notifications have been fetched yet, so there is no last check and the interval
		// counts as elapsed.
		assertTrue(agent.hasIntervalElapsed("P"));
		// Fetching records the current time as the last check, and less than 3600 seconds pass
		// before the next line.
		agent.getNotificationCollection("P");
		assertFalse(agent.hasIntervalElapsed("P"));
		// With an interval of 0, any time since the last check is enough, so the interval has
		// elapsed again.
		agent.setIntervalElapse("P", 0);
		assertTrue(agent.hasIntervalElapsed("P"));
	}

	@Test
	public void userID() throws Exception {
		// setUserID returns 0 on success.
		assertEquals(0, agent.setUserID("user"));
		assertEquals("user", agent.getUserID());
	}

	@Test
	public void notificationsComeInFeedOrderWithTheirProperties() throws Exception {
		IRemoteNotificationCollection notifications = agent.getNotificationCollection("P");
		// Items keep feed order: entry 1 is at index 0 and entry 2 at index 1.
		IRemoteNotification update = notifications.item(0), message = notifications.item(1);
		assertEquals("Version 2.0", update.getProperty(NP_TITLE.intValue()));
		// An entry without its own product code gets the code it was fetched for, while entry 2
		// keeps OTHER.
		assertEquals("P", update.getProperty(NP_PRODUCT_CODE.intValue()));
		assertEquals("OTHER", message.getProperty(NP_PRODUCT_CODE.intValue()));
		// The type property alone decides which of isUpdate, isMessage and isNextUse is true.
		assertTrue(update.isUpdate() && !update.isMessage() && message.isMessage() && !message.isNextUse());
		// The test expects item(1) to return the very notification just changed, so the new type
		// shows through it.
		message.setProperty(NP_TYPE.intValue(), "nextuse");
		assertTrue(notifications.item(1).isNextUse());
	}

	@Test
	public void showNotificationsPrintsTheirTitles() throws Exception {
		// The agent prints the titles to standard output; because main started it in this JVM,
		// they land in this buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// A delay of 0 shows the notifications at once; true means there was at least one.
			assertTrue(agent.showNotifications("P", 0));
		} finally {
			// Restored in finally so that a failing call does not leave later tests writing into
			// the buffer.
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("Version 2.0") && out.toString().contains("Welcome"));
	}

	@Test(expected = NotBoundException.class)
	public void disposeUnbindsTheInstance() throws Exception {
		// Starts and disposes another instance; looking up its name must then throw
		// NotBoundException.
		start("gone").dispose();
		registry().lookup("gone");
	}

	@Test
	public void downloadReportsItsProgressToListeners() throws Exception {
		IRemoteNotification update = agent.getNotificationCollection("P").item(0);
		Events events = listen(update);
		File dir = folder.newFolder();
		// The 38-byte script is expected to arrive in one chunk: 38 of 38 bytes, and 38 * 100 / 38
		// gives 100 percent.
		assertTrue(update.download(dir.getPath(), false));
		assertEquals(Arrays.asList("begin", "progress 38 38 100", "complete"), events.log);
		// The local file is named after the last segment of the download URL, inside the given
		// directory.
		assertEquals(new File(dir, "install.sh").getPath(), update.getProperty(NP_LOCAL_FILENAME.intValue()));
		// Removal needs the same exported stub that was added.
		update.removeUpdateListener(events.stub);
		assertTrue(update.download(dir.getPath(), false));
		// The second download succeeds but adds no events once the listener is removed.
		assertEquals(3, events.log.size());
	}

	@Test
	public void failedOrCancelledDownloadReportsAnError() throws Exception {
		IRemoteNotification update = agent.getNotificationCollection("P").item(0);
		// Points the download at a file that does not exist.
		update.setProperty(NP_DOWNLOAD_URL.intValue(), installer + ".missing");
		Events events = listen(update);
		// Opening fails before any data arrives, so "begin" is followed straight by an error with
		// no progress.
		assertFalse(update.download(folder.getRoot().getPath(), false));
		assertEquals("begin", events.log.get(0));
		assertTrue(events.log.get(1).startsWith("error"));
		update.setProperty(NP_DOWNLOAD_URL.intValue(), installer);
		// From here on, the listener cancels the download on its first progress event.
		events.cancel = update;
		File dir = folder.newFolder();
		assertFalse(update.download(dir.getPath(), false));
		// The cancelled download leaves no partial file behind.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void downloadAndExecuteRunsTheCommandLine() throws Exception {
		IRemoteNotification update = agent.getNotificationCollection("P").item(0);
		File dir = folder.newFolder();
		// downloadAndExecute takes no directory; it downloads into the product base dir.
		agent.setProductBaseDir(dir.getPath());
		Events events = listen(update);
		// Passing true asks for the downloaded file to be removed after the install.
		assertTrue(update.downloadAndExecute(true));
		// After begin, progress and complete (entries 0 to 2) come the install start and the
		// script's exit code 3.
		assertEquals(Arrays.asList("install", "end 3"), events.log.subList(3, 5));
		// The command line runs in the download directory, which is where the script writes
		// installed.txt.
		assertTrue(new File(dir, "installed.txt").exists());
		assertFalse(new File(dir, "install.sh").exists());
	}

	@Test
	public void authenticationIsRefused() throws Exception {
		IRemoteNotificationCollection notifications = agent.getNotificationCollection("P");
		// The question from the feed comes back paired with an empty answer slot.
		assertArrayEquals(new String[][] { { "Serial?", "" } }, notifications.item(0).getAuthenticationParameters());
		// Entry 2 has no question, so it has no parameters.
		assertEquals(0, notifications.item(1).getAuthenticationParameters().length);
		// Any nonzero result counts as a refusal.
		assertTrue(notifications.item(0).authenticate(new String[][] { { "Serial?", "123" } }, new StringBuffer()) != 0);
	}

	@Test
	public void fileSynchronizationCopiesIntoTheTargetDir() throws Exception {
		IRemoteNotification update = agent.getNotificationCollection("P").item(0);
		File dir = folder.newFolder();
		// fileSynchronization copies into the notification's target dir, not into a directory
		// passed to it.
		update.setProperty(NP_TARGETDIR.intValue(), dir.getPath());
		// 0 means the copy succeeded, while a missing source gives a nonzero result.
		assertEquals(0, update.fileSynchronization(installer, false));
		assertTrue(new File(dir, "install.sh").exists());
		assertTrue(update.fileSynchronization(installer + ".missing", false) != 0);
	}

	/**
	 * Has main bind a new agent under instanceID, looks it up in the loopback registry, and points
	 * its central home at the temporary root before it stores anything.
	 */
	private IRemoteUSAgent start(String instanceID) throws Exception {
		USAgentServer.main(new String[] { instanceID });
		IRemoteUSAgent started = (IRemoteUSAgent)registry().lookup(instanceID);
		started.setCentralHome(folder.getRoot().getPath());
		return started;
	}

	private static Registry registry() throws Exception {
		// Uses the default registry port on the loopback address, where start() finds the
		// instances that main bound.
		return LocateRegistry.getRegistry(InetAddress.getLoopbackAddress().getHostAddress());
	}

	/**
	 * Writes the text as UTF-8 into a new file in the temporary folder; newFile throws if that
	 * name already exists there.
	 */
	private File write(String name, String text) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Exports the listener on any free port (0) with the server's loopback socket factory so the
	 * agent can call back into it, and keeps the stub so that removeUpdateListener can be given
	 * the same reference.
	 */
	private static Events listen(IRemoteNotification notification) throws Exception {
		Events events = new Events();
		events.stub = (IRemoteUpdateEvents)UnicastRemoteObject.exportObject(events, 0, null, USAgentServer.LOOPBACK_SOCKETS);
		notification.addUpdateListener(events.stub);
		return events;
	}

	/**
	 * fail() throws an AssertionError, which this catch does not swallow; only an
	 * UpdateServiceException counts as the expected failure.
	 */
	private void assertCollectionFails(String productCode) throws Exception {
		try {
			agent.getNotificationCollection(productCode);
			fail();
		} catch (UpdateServiceException e) {
		}
	}

	/**
	 * Records each download and install callback as one log line; every method returns the result
	 * of List.add, which is true for this ArrayList.
	 */
	private static class Events implements IRemoteUpdateEvents {
		final List<String> log = new ArrayList<String>();
		IRemoteUpdateEvents stub;
		/**
		 * When set, each progress event first asks this notification to cancel its download.
		 */
		IRemoteNotification cancel;

		public boolean OnDownloadBegin() {
			return log.add("begin");
		}

		public boolean OnDownloadProgress(int downloadSize, int downloaded, int percentage) {
			if (cancel != null) {
				try {
					cancel.cancelDownload();
				} catch (IOException e) {
					// The callback cannot throw IOException, so a failed cancel request comes out
					// as an unchecked exception.
					throw new IllegalStateException(e);
				}
			}
			// Logged as size, bytes so far and percentage, for example "progress 38 38 100".
			return log.add("progress " + downloadSize + " " + downloaded + " " + percentage);
		}

		public boolean OnDownloadComplete() {
			return log.add("complete");
		}

		public boolean OnDownloadError(String errorDescription) {
			return log.add("error " + errorDescription);
		}

		public boolean OnInstallStart() {
			return log.add("install");
		}

		public boolean OnInstallEnd(int exitCode) {
			return log.add("end " + exitCode);
		}
	}
}
