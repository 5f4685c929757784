/*
 * Runs communUtil against an SSH server started from Eg1000mini, which answers from
 * stubs/zones.txt. The server listens on a free port with a fixed user and password, and its host
 * key goes into a temporary known_hosts file named by the "knownhosts" system property. All tests
 * share that server and that property. Each test logs in through the login helper, which asserts
 * success, and then checks one behaviour.
 */
package com.q3.network.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eg1000mini.Eg1000mini;

/**
*@desc			每个功能一个测试, 通过 eg1000mini 替身 (stubs/zones.txt)
*/
public class communUtilTest {
	private static SshServer sshd;
	private static File knownHosts;

	@BeforeClass
	public static void startDevice() throws Exception {
		// Port 0 lets the server pick a free port; every test reads it back through
		// sshd.getPort().
		sshd = Eg1000mini.start(0, "demo_user", "PASSWORD", "stubs/zones.txt");
		knownHosts = File.createTempFile("known_hosts", "");
		Files.write(knownHosts.toPath(), Eg1000mini.knownHosts(sshd).getBytes());
		System.setProperty("knownhosts", knownHosts.getPath());
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		sshd.stop();
	}

	private static communUtil login() throws Exception {
		communUtil show = new communUtil("127.0.0.1", "demo_user", "PASSWORD", sshd.getPort());
		assertTrue(show.login());
		return show;
	}

	@Test
	public void loginChecksPassword() throws Exception {
		login().disconnect();
		communUtil wrong = new communUtil("127.0.0.1", "demo_user", "WRONG", sshd.getPort());
		assertFalse(wrong.login());
		wrong.disconnect();
		// A fresh empty known_hosts file holds no key for the server, so login is expected to
		// throw IOException rather than return false. The finally block puts the shared file back
		// so later tests can still connect.
		System.setProperty("knownhosts", File.createTempFile("known_hosts", "").getPath());
		try {
			assertThrows(IOException.class, () -> login());
		} finally {
			System.setProperty("knownhosts", knownHosts.getPath());
		}
	}

	@Test
	public void remoteCommandJoinsLines() throws Exception {
		communUtil show = login();
		// The server sends "Zone ABC", "Zone CCB", "Zone DMZ" and a final empty line. The expected
		// string is those four lines, the empty one too, each with a space before it.
		assertEquals(" Zone ABC Zone CCB Zone DMZ ", show.sendRemoteCommand("show"));
		show.disconnect();
	}

	@Test
	public void shellReturnsBlockFromKeyToKey2() throws Exception {
		communUtil show = login();
		// Key "Zone" starts the block and key2 "Row" continues it. The blank line and prompt that
		// the server sends after the answer are not expected in the list.
		assertEquals(Arrays.asList("Zone CCB", "Row 1 permit tcp any 22", "Row 2 permit udp any 53", "Row 3 deny ip any any"),
				show.sendRemoteCommand("show Zone CCB", "Zone", "Row"));
		// With an empty key2 only the Zone lines of the plain "show" answer are expected.
		assertEquals(Arrays.asList("Zone ABC", "Zone CCB", "Zone DMZ"), show.sendRemoteCommand("show", "Zone", ""));
		// For an unknown zone the server answers with a single empty line, so an empty list is
		// expected.
		assertEquals(Arrays.asList(), show.sendRemoteCommand("show Zone XYZ", "Zone", "Row"));
		show.disconnect();
	}

	@Test
	public void noCommandAfterDisconnect() throws Exception {
		communUtil show = login();
		show.disconnect();
		assertThrows(Exception.class, () -> show.sendRemoteCommand("show"));
	}

	@Test
	public void mainPrintsZoneBlocks() throws Exception {
		// The test hands the server's address to main only through these two properties; main gets
		// no arguments.
		System.setProperty("hostname", "127.0.0.1");
		System.setProperty("port", String.valueOf(sshd.getPort()));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The capture stream flushes on every println, and the finally block restores System.out
		// even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			communUtil.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// The expected blocks use the platform line separator, which is what println writes.
		String n = System.lineSeparator();
		String text = printed.toString();
		assertTrue(text, text.contains("Zone CCB" + n + "Row 1 permit tcp any 22" + n + "Row 2 permit udp any 53" + n + "Row 3 deny ip any any" + n));
		assertTrue(text, text.contains("Zone ABC" + n + "Row 1 permit tcp any 80" + n + "Row 2 deny ip any any" + n));
	}
}
