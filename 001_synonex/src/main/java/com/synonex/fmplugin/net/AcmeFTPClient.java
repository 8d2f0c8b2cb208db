package com.synonex.fmplugin.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The FTP client behind NetTools' NETT-FTP... functions, on commons-net's FTPClient.
 * Members answer false where the server refused; getReplyString() then tells why.
 */
public class AcmeFTPClient {
	protected FTPClient client = new FTPClient();

	// connects to the server's FTP port (21); true on a positive reply
	public boolean connect(String server) throws IOException {
		client.connect(server);
		return isPositiveReply();
	}

	public boolean login(String user, String password) throws IOException {
		return client.login(user, password);
	}

	public void disconnect() throws IOException {
		client.disconnect();
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public String getReplyString() {
		return client.getReplyString();
	}

	public int getReplyCode() {
		return client.getReplyCode();
	}

	// true if the last reply was a positive completion
	public boolean isPositiveReply() {
		return FTPReply.isPositiveCompletion(client.getReplyCode());
	}

	public boolean sendNoOp() throws IOException {
		return client.sendNoOp();
	}

	// the server's system type
	public String getSystemName() throws IOException {
		return client.getSystemType();
	}

	public String printWorkingDirectory() throws IOException {
		return client.printWorkingDirectory();
	}

	public boolean changeWorkingDirectory(String path) throws IOException {
		return client.changeWorkingDirectory(path);
	}

	public boolean changeToParentDirectory() throws IOException {
		return client.changeToParentDirectory();
	}

	public boolean makeDirectory(String path) throws IOException {
		return client.makeDirectory(path);
	}

	public boolean deleteFile(String path) throws IOException {
		return client.deleteFile(path);
	}

	public boolean rename(String from, String to) throws IOException {
		return client.rename(from, to);
	}

	// removes a directory; with recursive, the files and directories inside first
	public boolean rmdir(String path, boolean recursive) throws IOException {
		if (recursive) {
			FTPFile[] files = ls(path);
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				if (name.equals(".") || name.equals(".."))
					continue;
				boolean ok = files[i].isDirectory() ? rmdir(path + "/" + name, true) : deleteFile(path + "/" + name);
				if (!ok)
					return false;
			}
		}
		return client.removeDirectory(path);
	}

	public boolean remoteFileExists(String path) throws IOException {
		return getFileInfo(path) != null;
	}

	// stores a local file; a null remote name stores it under the local file's name
	public boolean storeFile(String localPath, String remoteName) throws IOException {
		File local = new File(localPath);
		InputStream in = new FileInputStream(local);
		try {
			return client.storeFile(remoteName == null ? local.getName() : remoteName, in);
		} finally {
			in.close();
		}
	}

	public boolean storeString(String data, String remotePath) throws IOException {
		return client.storeFile(remotePath, new ByteArrayInputStream(data.getBytes()));
	}

	// retrieves a remote file; an existing local file is refused unless replace
	public boolean retrieveFile(String remotePath, String localPath, boolean replace) throws IOException {
		File local = new File(localPath);
		if (local.exists() && !replace)
			throw new IOException("File " + localPath + " already exists. Specify the \"replace\" option");
		OutputStream out = new FileOutputStream(local);
		try {
			return client.retrieveFile(remotePath, out);
		} finally {
			out.close();
		}
	}

	public String retrieveFileToString(String remotePath) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!client.retrieveFile(remotePath, out))
			throw new IOException(client.getReplyString());
		return out.toString();
	}

	public boolean ascii() throws IOException {
		return client.setFileType(FTP.ASCII_FILE_TYPE);
	}

	public boolean binary() throws IOException {
		return client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void enterActiveMode() {
		client.enterLocalActiveMode();
	}

	public void enterPassiveMode() {
		client.enterLocalPassiveMode();
	}

	// names the data connection mode in use
	public String getConnectionMode() {
		return (client.getDataConnectionMode() == FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE) ? "PASSIVE" : "ACTIVE";
	}

	// lists a directory, or the working directory for a null path
	public FTPFile[] ls(String path) throws IOException {
		return client.listFiles(path);
	}

	// the entry of a file or directory itself, from its parent's listing; null where there is none
	public FTPFile getFileInfo(String path) throws IOException {
		int slash = path.lastIndexOf('/');
		String parent = (slash < 0) ? null : (slash == 0) ? "/" : path.substring(0, slash);
		String name = path.substring(slash + 1);
		FTPFile[] files = ls(parent);
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().equals(name))
				return files[i];
		}
		return null;
	}
}
