/*
 * Integration tests that launch the stubs proxy as a child process in a fresh temporary folder per
 * test and write player and console lines to its standard input. A thread made by start moves each
 * merged output line into the shared queue. expect consumes that queue in order, so each
 * expectation only sees lines after the previous match. start must run before send or expect. stop
 * closes standard input, which ends the proxy's read loop, then waits up to ten seconds for the
 * process to exit.
 */
package me.alrinix.bungeestaffalerts;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the packaged jar through stubs/start, fed lines as a user types them.
public class JobsIT {

	private static final String ALERT = "§8[§cStaff§8] ";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private final BlockingQueue<String> out = new LinkedBlockingQueue<String>();
	private Process proxy;

	private void start(String... args) throws Exception {
		// Only the first argument is passed on; with none, an empty string is given so the script
		// always gets exactly one argument.
		String[] command = { "bash", new File("stubs/start").getAbsolutePath(), args.length > 0 ? args[0] : "" };
		proxy = new ProcessBuilder(command).directory(home.getRoot()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8));
		// Unread lines from an earlier process in the same test stay in the queue ahead of later
		// ones.
		new Thread(() -> reader.lines().forEach(out::add)).start();
	}

	private void send(String... lines) throws Exception {
		for (String line : lines) {
			proxy.getOutputStream().write((line + "\n").getBytes(UTF_8));
		}
		proxy.getOutputStream().flush();
	}

	// Waits for a line holding the text; returns the lines read up to it.
	private String expect(String text) throws Exception {
		StringBuilder seen = new StringBuilder();
		// Each poll waits up to 10 seconds, so the limit applies per line, not to the whole wait;
		// a timeout gives null and ends the loop.
		for (String line; (line = out.poll(10, TimeUnit.SECONDS)) != null;) {
			seen.append(line).append('\n');
			if (line.contains(text)) {
				return seen.toString();
			}
		}
		throw new AssertionError("No \"" + text + "\" in:\n" + seen);
	}

	@After
	public void stop() throws Exception {
		proxy.getOutputStream().close();
		proxy.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	public void startWritesConfigAndKeepsAnOwnersEdit() throws Exception {
		start();
		expect("LuckPerms not found.");
		stop();
		Path config = home.getRoot().toPath().resolve("plugins/StaffAlerts/config.yml");
		// Lowers the report cooldown from 60 to 1 in the written file, so the second run's
		// singular "1 second" message shows the edited copy was read rather than overwritten.
		Files.write(config, new String(Files.readAllBytes(config), UTF_8).replace("report: 60", "report: 1").getBytes(UTF_8));
		start();
		send("join A lobby staffalerts.report", "join B lobby", "chat A /report B x", "chat A /report B x");
		expect("[A] §cWait 1 second before");
	}

	@Test
	public void reportAlertsReceiversThenCoolsDown() throws Exception {
		start();
		// B holds the receive permission and C does not, so only B should get the alert; it names
		// the reported player's server, games.
		send("join A lobby staffalerts.report", "join B games staffalerts.receivealerts", "join C games", "chat A /report B fly hack");
		String seen = expect("[A] §aYou reported §7B §afor §ffly hack");
		assertTrue(seen.contains("[B] " + ALERT + "§7A §7reported §7B §7on §egames§7: §ffly hack"));
		assertFalse(seen.contains("[C]"));
		send("chat A /report B again");
		expect("[A] §cWait 60 seconds before");
	}

	@Test
	public void reportRefusesBadUse() throws Exception {
		// Ten copies of abcde hold 50 letters; the appended f makes 51, and the test expects that
		// reason refused and the 50-letter one accepted.
		String fifty = String.join(" ", Collections.nCopies(10, "abcde"));
		start();
		// In order: missing reason, a console report, an offline target, a self-report, an
		// over-long reason, then one valid report.
		send("join A lobby staffalerts.report", "join B lobby", "chat A /report B", "report B x", "chat A /report Z x",
				"chat A /report A x", "chat A /report B " + fifty + "f", "chat A /report B " + fifty);
		expect("[A] §cUsage:");
		expect("[CONSOLE] §fYou are not a player.");
		expect("[A] §cThat player is not online.");
		expect("[A] §cYou cannot report yourself.");
		expect("[A] §cThe reason may hold at most 50");
		expect("[A] §aYou reported");
	}

	@Test
	public void staffMovesReachReceivers() throws Exception {
		start();
		send("join R lobby staffalerts.receivealerts", "join N lobby", "join S lobby staffalerts.staff");
		assertFalse(expect("[R] " + ALERT + "§7S §7connected to §elobby").contains("N §7"));
		send("switch S games");
		expect("[R] " + ALERT + "§7S §7switched from §elobby §7to §egames");
		send("quit N", "quit S");
		assertFalse(expect("[R] " + ALERT + "§7S §7disconnected from §egames").contains("N §7"));
	}

	@Test
	public void staffChatReachesStaffChatOnly() throws Exception {
		start();
		// The # prefix marks staff chat: A's message reaches B on another server, while R lacks
		// staffchat so its line passes to lobby as plain chat.
		send("join A lobby staffalerts.staffchat", "join B games staffalerts.staffchat", "join R lobby staffalerts.receivealerts",
				"chat A #hi team", "chat R #not staff", "chat A hello");
		String seen = expect("A -> lobby: hello");
		assertTrue(seen.contains("[B] " + ALERT + "§b[SC] §7A §7(lobby)§f: hi team"));
		assertTrue(seen.contains("R -> lobby: #not staff"));
		assertFalse(seen.contains("[R]") || seen.contains("A -> lobby: #"));
	}

	@Test
	public void luckPermsPrefixesReplaceTheDefaults() throws Exception {
		start("--luckperms");
		expect("LuckPerms found. Hook enabled.");
		// The lp lines go to the console before anyone joins; their & codes appear as § colours in
		// the alerts.
		send("lp A prefix &c[Admin] ", "lp A suffix &6*", "lp B prefix &a", "lp B suffix !", "join R lobby staffalerts.receivealerts",
				"join B games", "join A lobby staffalerts.report staffalerts.staff");
		expect("[R] " + ALERT + "§c[Admin] A§6* §7connected to §elobby");
		send("chat A /report B x");
		expect("[R] " + ALERT + "§c[Admin] A§6* §7reported §aB! §7on §egames");
		// C has no LuckPerms prefix or suffix.
		send("join C games staffalerts.report staffalerts.staffchat staffalerts.staff", "chat C /report A y", "chat C #hi", "quit C");
		expect("[R] " + ALERT + "C §7reported §c[Admin]");
		expect("[C] " + ALERT + "§b[SC] C §7(games)");
		expect("[R] " + ALERT + "C §7disconnected");
	}
}
