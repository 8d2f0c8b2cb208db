/*
 * Starts a fake FTP server on the loopback address with /home holding one file and one user
 * account, loads NetTools into a broker, then drives a single session through the NETT-FTP
 * functions in order. The steps depend on each other: the connection opened early serves every
 * later call, and files stored early are later listed, retrieved, renamed and removed, so listing
 * counts follow what was created so far. The server is started once before all tests and stopped
 * after them.
 */
package com.synonex.fmplugin.net;

import static org.junit.jupiter.api.Assertions.*;

import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

// NetTools' FTP functions through the broker, against an FTP server on localhost's FTP port (21)
class NetToolsFTPTest {
	/**
	 * Static so the loaded plug-in, and the FTP connection it holds between calls, persist for the
	 * whole session.
	 */
	static FMPluginBroker fm = new FMPluginBroker();
	static FakeFtpServer ftp;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		fm.loadPlugin("com.synonex.fmplugin.net.NetTools");
		ftp = new FakeFtpServer() {{
			// The anonymous subclass sets the protected socket factory so the server listens only
			// on the loopback address, with a backlog of 50.
			serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}};
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/home"));
		// Owner and group are set so the owner and group look-ups later have known values to
		// compare.
		FileEntry readme = new FileEntry("/home/readme.txt", "read me");
		readme.setOwner("alice");
		readme.setGroup("staff");
		fs.add(readme);
		ftp.setFileSystem(fs);
		ftp.setSystemName("UNIX");
		// The account's home is /home, which is why the working directory right after login is
		// /home.
		ftp.addUserAccount(new UserAccount("user", "secret", "/home"));
		ftp.start();
	}

	@AfterAll
	static void stop() {
		ftp.stop();
	}

	/**
	 * The broker matches the NETT- prefix case-insensitively and invokes the plug-in's jc method
	 * of the same name.
	 */
	String call(String function, String param) {
		return fm.call("NETT-" + function, param);
	}

	@Test
	void ftpSession() throws Exception {
		File local = dir.resolve("local.txt").toFile();
		Files.writeString(local.toPath(), "local data");

		// A wrong password yields the server's 530 reply, passed on after "ERR: ".
		assertTrue(call("FTPConnect", "localhost|user|wrong").startsWith("ERR: 530"));
		assertEquals("OK", call("FTPConnect", "localhost|user|secret"));
		assertEquals("YES", call("FTPIsConnected", ""));
		assertTrue(call("FTPGetSystemName", "").contains("UNIX"));
		assertEquals("/home", call("FTPPrintWorkingDirectory", ""));
		assertEquals("OK", call("FTPBinary", ""));

		// With only a local path, the file is stored under its local name, as the listing below
		// shows.
		assertEquals("OK", call("FTPStoreFile", local.getPath()));
		assertEquals("OK", call("FTPStoreFile", local + "|copy.txt"));
		// Only the first part names the remote file; the rest, delimiter included, is the stored
		// text, as the retrieval shows.
		assertEquals("OK", call("FTPStoreData", "data.txt|a|b"));
		assertEquals("a|b", call("FTPRetrieveFileData", "data.txt"));
		assertEquals("YES", call("FTPFileExists", "copy.txt"));
		assertEquals("NO", call("FTPFileExists", "none.txt"));

		String list = call("FTPListFiles", "");
		// Four entries: readme.txt, local.txt, copy.txt and data.txt; the answer is "OK: n" then
		// each name, every line ending in \r.
		assertTrue(list.startsWith("OK: 4\r") && list.contains("\rlocal.txt\r") && list.contains("\rdata.txt\r"), list);
		list = call("FTPListFilesLongFormat", "/home");
		assertTrue(list.startsWith("OK: 4\r-") && list.contains(" data.txt\r"), list);
		// The last listing holds 4 entries, so index 5 is out of range.
		assertTrue(call("FTPListingGetFileInfo", "1").startsWith("-"));
		assertEquals("ERR: Index out of range", call("FTPListingGetFileInfo", "5"));

		assertEquals("NO", call("FTPIsDirectory", "local.txt"));
		// 10 is the length of "local data".
		assertEquals("10", call("FTPFileSize", "/home/local.txt"));
		assertEquals("NO", call("FTPIsSymbolicLink", "local.txt"));
		assertEquals("alice", call("FTPGetFileOwner", "readme.txt"));
		assertEquals("staff", call("FTPGetFileGroup", "readme.txt"));
		assertEquals("ERR: file/directory not found or not readable.", call("FTPFileSize", "none.txt"));

		File back = dir.resolve("back.txt").toFile();
		assertEquals("OK", call("FTPRetrieveFile", "copy.txt|" + back));
		assertEquals("local data", Files.readString(back.toPath()));
		// back.txt exists now, so a retrieve without a third "true" part is refused.
		assertTrue(call("FTPRetrieveFile", "data.txt|" + back).startsWith("ERR: File"));
		assertEquals("OK", call("FTPRetrieveFile", "data.txt|" + back + "|true"));
		assertEquals("a|b", Files.readString(back.toPath()));

		assertEquals("OK", call("FTPMakeDirectory", "sub"));
		assertEquals("YES", call("FTPIsDirectory", "sub"));
		assertEquals("OK", call("FTPChangeDirectory", "sub"));
		assertEquals("/home/sub", call("FTPPrintWorkingDirectory", ""));
		// Made inside sub, so sub is no longer empty when it is removed below.
		assertEquals("OK", call("FTPMakeDirectory", "deeper"));
		assertEquals("OK", call("FTPStoreData", "deeper/inner.txt|x"));
		assertEquals("OK", call("FTPChangeToParentDirectory", ""));
		assertTrue(call("FTPChangeDirectory", "nowhere").startsWith("ERR: 550"));

		assertEquals("OK", call("FTPRenameFile", "copy.txt|renamed.txt"));
		assertEquals("YES", call("FTPFileExists", "renamed.txt"));
		assertEquals("OK", call("FTPRemoveFile", "renamed.txt"));
		assertEquals("NO", call("FTPFileExists", "renamed.txt"));
		assertTrue(call("FTPRemoveFile", "renamed.txt").startsWith("ERR: 550"));
		// sub still holds deeper/inner.txt, so plain removal gets 550; the "|true" form deletes
		// the contents first.
		assertTrue(call("FTPRemoveDirectory", "sub").startsWith("ERR: 550"));
		assertEquals("OK", call("FTPRemoveDirectory", "sub|true"));
		assertEquals("NO", call("FTPFileExists", "sub"));

		assertEquals("OK", call("FTPAscii", ""));
		assertEquals("OK", call("FTPUsePassiveTransferMode", ""));
		assertEquals("PASSIVE", call("FTPGetTransferMode", ""));
		// Three entries remain after copy.txt was renamed and removed and sub was removed; the
		// listing also works in passive mode.
		assertTrue(call("FTPListFiles", "").startsWith("OK: 3\r"));
		assertEquals("OK", call("FTPUseActiveTransferMode", ""));
		assertEquals("ACTIVE", call("FTPGetTransferMode", ""));

		assertEquals("OK", call("FTPSendNoOp", ""));
		assertEquals("200", call("FTPGetLastReplyCode", ""));
		assertEquals("YES", call("FTPLastReplyWasPositive", ""));
		assertTrue(call("FTPGetLastServerMessage", "").startsWith("200 "));
		assertEquals("ERR: UNIMPLEMENTED", call("FTPKeepConnectionOpen", ""));

		assertEquals("OK", call("FTPDisconnect", ""));
		// After disconnect every function answers this message, FTPIsConnected included, rather
		// than NO.
		String noClient = "ERR: Invalid state. No connection to an FTP server. Please use FTPConnect first.";
		assertEquals(noClient, call("FTPIsConnected", ""));
		assertEquals(noClient, call("FTPListFiles", ""));
	}
}
