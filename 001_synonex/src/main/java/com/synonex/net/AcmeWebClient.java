/*
 * Fetches a URL on a background thread, with optional Basic authorization, custom request headers,
 * a POST form body and an optional local destination file. Callers configure the client through
 * setters and then call start(). run() opens a URLConnection, applies the headers, sends either
 * the form or a GET/HEAD request, reads the status and body, and copies the response headers.
 * Failures are stored in lastException rather than thrown. The completion flag and the
 * WebRequestNotification callback fire when the request ends, after which content, headers and
 * files are read through the getters. main/mainLoop provide an interactive console for exercising
 * the client and WebForm.
 */
package com.synonex.net;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AcmeWebClient extends Thread {
	public final static int METHOD_GET = 0;
	public final static int METHOD_POST = 1;
	/**
	 * Only POST and HEAD are tested for. Any other value, including GET, leaves the connection's
	 * default method.
	 */
	public final static int METHOD_HEAD = 3;

	/**
	 * Static, so it is shared by every instance; setTraceExecution on one client turns tracing on
	 * or off for all of them.
	 */
	public static boolean traceExecution = false;
	/**
	 * Filled by checkResponse for HTTP connections, and forced to 401 by setRealmInfo when the
	 * server asks for authentication.
	 */
	public int responseCode = 0;
	protected String authenticationScheme = "NONE";
	protected String realmName = "";
	protected Hashtable headers = new Hashtable();

	protected URL fURL = null;
	protected String fUsername = null;
	protected String fPassword = null;
	protected StringBuffer urlContent = null;
	protected URLConnection connection = null;
	protected String lastError = null;
	/**
	 * Holds the body after an in-memory download. It stays untouched when the body goes to
	 * fDestinationFile.
	 */
	protected byte data[];
	protected Exception lastException = null;
	protected File fDestinationFile = null;
	/**
	 * Read and written only through synchronized methods, so a thread polling downloadComplete()
	 * sees the worker's write.
	 */
	protected boolean downloadComplete = false;
	protected Hashtable fRequestHeaders = null;
	protected int fMethod = METHOD_GET;
	protected WebForm fForm = null;
	protected WebRequestNotification notifier = null;
	
	//	Construction
	public AcmeWebClient() {
	}

	/**
	 * If setURL throws, the credentials are never set.
	 */
	public AcmeWebClient(String URL, String username, String password) 
	throws MalformedURLException {
		setURL(URL);
		setUsername(username);
		setPassword(password);
	}

	public void run() {
		URL url = fURL;
		URLConnection urlc;
		// Works on local copies of the configuration taken when the thread starts.
		String username = fUsername, password = fPassword;
		
		// This return comes before the try block, so the completion flag is not set and the
		// notifier is not called for a missing URL.
		if (url == null) {
			trace("Missing URL!");
			lastError = "No URL set yet!";
			return;
		}
		
		try {
			// openConnection does not connect yet. All request properties below must be set before
			// getResponseCode or getOutputStream opens the connection, or URLConnection rejects
			// them.
			urlc = url.openConnection();
			connection = urlc;
			
			//	Add any defined request headers
			if (fRequestHeaders != null) {
				addRequestHeaders(urlc);
			}

			//	Get response & content
			urlc.setDoInput(true);
			urlc.setAllowUserInteraction(false);
		        
		        //	Add authorization for protected realm authentication
			if (username != null && password != null)
				setBasicAuthorizationHeader(urlc, username, password);
            
           	// A POST method with no form falls to the else branch and is sent with the
           	// connection's default GET.
           	if ((fMethod == METHOD_POST) && fForm != null) {
           		trace("Sending POST request");
           		urlc.setDoOutput(true);
           		urlc.setRequestProperty("Content-Type", fForm.getContentTypeHeader());
           		// Both headers must be set before getOutputStream. For HttpURLConnection, doOutput
           		// plus getOutputStream turns the request into a POST.
           		urlc.setRequestProperty("Content-Length", String.valueOf(fForm.getEncodedFormLength()));
   
           		try {
	           		//	Open separate output stream for writing output to...
	           		OutputStream os = urlc.getOutputStream();
	           		
	           		//	Send the form 'data'
	           		fForm.writeEncodedForm(os);
	           		os.close();
           		} catch (IOException e) {
           			trace("IOException while writing POST form data: " + e.getMessage());
           			// A write failure is recorded, but the response is still read so that the
           			// status and headers are captured.
           			lastException = e;
           		}
           	
           		// For HTTP, getResponseCode sends the request and reads the status line. Error
           		// statuses do not throw here.
           		checkResponse(urlc);

           		try {
		           	//	Get the resultant content data
	           		readContentData(urlc);
	           	} catch(IOException fe) {
	           			trace("Read Content Exception: " + fe.getMessage());
	           			lastException = fe;
	           			if (realmProtected(urlc)) {
	           				setRealmInfo(urlc);
	           			}
	           	} 
           	} else {
           		trace("Sending GET request");
           		// HEAD is applied only to HTTP connections; other URL schemes ignore the method.
           		if (fMethod == METHOD_HEAD && urlc instanceof HttpURLConnection)
           			((HttpURLConnection)urlc).setRequestMethod("HEAD");
           		
           		// Check if an IOException was raised on connect, e.g. 404 code
           		checkResponse(urlc);
           	
	           	try {
		           	//	Get the resultant content data
	           		readContentData(urlc);
	           	} catch(IOException fe) {
	           			trace("Read Content Exception: " + fe.getMessage());
	           			lastException = fe;
	           			if (realmProtected(urlc)) {
	           				setRealmInfo(urlc);
	           			}
	           	}
            }
			// Reached only when no IOException escaped the branch above. A failure in
			// checkResponse skips the header copy.
			grabHeaders(urlc);
			
		} catch (UnknownHostException e) {
			trace("Unknown host exception for: " + fURL.toString());
			String ErrMsg = "Unknown host: " + e.getMessage();
			lastException = new UnknownHostException(ErrMsg);
		} catch (FileNotFoundException e) {
			trace("Unable to access URL; might be password protected");
			lastException = e;
		} catch (IOException e) {
			trace("IOException getting URL: " + e.getMessage());
			lastException = e;
		} finally {
			// Runs for every path that entered the try block. Success is reported only when
			// nothing was recorded, so a caught read error also notifies with false.
			setDownloadComplete();
			
			if (notifier != null) {
				notifier.webRequestComplete(this, lastException == null);
			}
		}
	}

	/**
	 * Copies every stored request header onto the connection. Hashtable gives no ordering, so the
	 * headers are added in no fixed order.
	 */
	private void addRequestHeaders(URLConnection conn) {
		Enumeration keys = fRequestHeaders.keys();
		
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) fRequestHeaders.get(key);
			conn.setRequestProperty(key, value);
			trace("Adding request header: " + key + ": " + value);
		}
	}

	public synchronized boolean downloadComplete() {
		return downloadComplete;
	}
	
	private synchronized void setDownloadComplete() {
		downloadComplete = true;
	}

	/**
	 * Writes only the in-memory body, so a download sent to fDestinationFile leaves data unset and
	 * this throws. On success it returns the byte count. The existence check comes first, so an
	 * existing directory without overwrite reports "File exists" rather than the directory error.
	 */
	public int saveToFile(String filePath, boolean overwrite)
	throws IOException {
		if (data == null || data.length == 0)
			throw new IOException("Null or zero-lengthed file content");
		
		File outputFile = new File(filePath);
		
		//	Refuse to replace an existing file unless overwrite is set
		if (outputFile.exists() && !overwrite)
			throw new IOException("File exists. Specify overwrite option or choose a different name");
		
		//	Refuse a directory path
		if (outputFile.isDirectory())
			throw new IOException("Filepath provided is a directory.");
			
		//	If it exists, can it be overwritten?
		if (outputFile.exists() && !outputFile.canWrite()) {
			throw new IOException("File busy or insufficient permissions");
		}
			
		//	If we got here - kill existing, if there is one and create new!	
		if (outputFile.exists()) 
			outputFile.delete();
			
		FileOutputStream fos = new FileOutputStream(filePath);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
		return data.length;
	}

	/**
	 * Decodes the in-memory body with the platform default charset, and needs a completed
	 * in-memory download.
	 */
	public String getContent() {
		return new String(data);
	}

	public Hashtable getHeaders() {
		return headers;
	}

	/**
	 * Case-insensitive lookup by linear scan, because the header table keeps the server's own
	 * spelling of each name. "content-length" therefore finds "Content-Length".
	 */
	public String getHeader(String key) {
		Enumeration keys = headers.keys();
		String lkey = "";
		
		while (keys.hasMoreElements()) {
			lkey = (String) keys.nextElement();
			if (lkey.equalsIgnoreCase(key)) {
				return (String) headers.get(lkey);
			}
		}
		
		return null;
	}
	
	/**
	 * Falls back to "unknown" until run() has opened a connection.
	 */
	public String getContentType() {
		if (connection != null)
			return connection.getContentType();
		else
			return "unknown";
	}

	/*
	* method: realmProtected
	*
	* Detect if this URL is a protected realm.
	*
	* @return true is URL is realm protected, false otherwise
	*
	*/
	protected boolean realmProtected(URLConnection uc) {
		String wwwAuthenticate = uc.getHeaderField("WWW-Authenticate");

		if (wwwAuthenticate != null) {
			trace("Realm Protected URL: " + wwwAuthenticate);
			return true;
		}
		return false;
	}
	//	get the authentication scheme and realm name for a protected web directory.

	protected void setRealmInfo(URLConnection uc) {
		String wwwAuthenticate = uc.getHeaderField("WWW-Authenticate");

		if (wwwAuthenticate != null) {
			responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
			StringTokenizer stok = new StringTokenizer(wwwAuthenticate);

			if (stok.hasMoreTokens())
				authenticationScheme = stok.nextToken();

			if (stok.hasMoreTokens())
				realmName = stok.nextToken();
		}
	}


	/**
	 * Attaching a form switches the method to POST.
	 */
	public void setFormData(WebForm form) {
		trace("Adding form to request");
		this.fForm = form;
		setMethod(METHOD_POST);
	}
	
	public void setMethod(int method) {
		// The trace labels every method other than POST as GET, including HEAD.
		trace("setting method to " + ((method == METHOD_POST) ? "POST" : "GET"));
		this.fMethod = method;
	}

	public int getMethod() {
		return fMethod;
	}
	
	//	Checks connection response for errors
	protected void checkResponse(URLConnection uc)
	throws IOException {
		int response = 0;
		String responseMessage = "";
		
		try {
			
			if (uc instanceof HttpURLConnection) {
		        HttpURLConnection http = (HttpURLConnection)uc;
		        response = responseCode = http.getResponseCode();
		        responseMessage = http.getResponseMessage();
		        trace("Response: " + String.valueOf(response) + " " + responseMessage);
			}
		} catch (UnknownHostException uhe) {
			//	thrown if site can't be resolved...
			uhe.fillInStackTrace();
			throw uhe;
		} catch (FileNotFoundException fe) {
			fe.fillInStackTrace();
			throw fe;
		} catch (IOException ie) {
			ie.fillInStackTrace();
			throw ie;
		}
	}
	
	
	/**
	 * Reads the body as text lines, rejoined with CRLF into urlContent. The buffer is reset even
	 * when uc is null.
	 */
	protected void readContent(URLConnection uc)
	throws IOException {
		String stemp = "";
		urlContent = new StringBuffer();
		
		if (uc == null) 
			return;
		
		BufferedReader dis = new BufferedReader(new InputStreamReader(uc.getInputStream()));
		
		while ((stemp = dis.readLine()) != null) {
			urlContent.append(stemp+"\r\n");
			trace(stemp);
		}

	}
	
	/**
	 * Memory mode reads into a buffer at dataPtr and grows it by 8 KiB whenever it fills. For a
	 * 20000-byte body, the buffer grows 8192 → 16384 → 24576, and the final copy trims it to
	 * 20000. In disk mode dataPtr stays 0, so each block lands at the buffer start and is written
	 * straight out. Because the buffer grows when full, the requested length is never 0, and the
	 * loop ends only on end of stream (-1).
	 */
	protected void readContentData(URLConnection uc)
	throws IOException {
		int maxSize = 1024 * 8;
		int growBy = 1024 * 8;
		
		//	data buffer and URL download...
		byte[] buffer = new byte[maxSize];
		int dataPtr = 0, bytesRead = 0;
		boolean writeToDisk = false;
		FileOutputStream fos = null;
		
		//	Local file download...
		if (fDestinationFile != null) {
			writeToDisk = true;
			trace("Saving URL to file " + fDestinationFile.getCanonicalPath());
			//	kill old version
			if (fDestinationFile.exists())
				fDestinationFile.delete();
				
			fos = new FileOutputStream(fDestinationFile);
		}
		
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(uc.getInputStream());

			//	Read in a block (max size) of data
			while ((bytesRead = bis.read(buffer, dataPtr, maxSize-dataPtr)) > 0) { 
				trace("\tRead " + String.valueOf(bytesRead) + " bytes...");

				if (writeToDisk) {
					fos.write(buffer, 0, bytesRead);
				} else {
					dataPtr += bytesRead;
				
					//	Can read another full block of data?
					if (dataPtr >= maxSize) {
						//	we need more room to store this...
						trace("\tResizing buffer...");
						byte[] tmp = new byte[dataPtr+growBy];
						System.arraycopy(buffer, 0, tmp, 0, dataPtr);
						maxSize = tmp.length;	
						buffer = tmp;		//	now buffer is bigger
					} 
				}
			}
		} finally {
			//	the response and the file are closed, whether or not the read failed
			if (bis != null)
				bis.close();
			if (fos != null)
				fos.close();
		}
		// In disk mode, data keeps whatever it held before this download.
		if (!writeToDisk) {
			data = new byte[dataPtr];
			System.arraycopy(buffer, 0, data, 0, dataPtr);
		}
	}

	public void setDownloadFile(File outputFile) {
		fDestinationFile = outputFile;
	}
	
	public String getLocalFileName() 
	throws FileNotFoundException {
		if (fDestinationFile != null) {
			return fDestinationFile.getName();
		} else {
			throw new FileNotFoundException("No local file set for this URL");
		}
	}
	
	public String getLocalFilePath()
	throws IOException, FileNotFoundException {
		if (fDestinationFile != null) {
			String filePath = fDestinationFile.getCanonicalPath();
			// Normalises '/' to the platform separator, which matters only where the two differ.
			filePath = filePath.replace('/', System.getProperty("file.separator").charAt(0));
			return filePath;
		} else {
			throw new FileNotFoundException("No local file set for this URL");
		}
	}

	public void setFollowRedirects(boolean followRedirects) {
		trace("Follow redirects set to " + followRedirects);
		// HttpURLConnection.setFollowRedirects is static, so this changes redirect handling for
		// every HTTP connection in the JVM.
		HttpURLConnection.setFollowRedirects(followRedirects);
	}
	
	protected void setBasicAuthorizationHeader(URLConnection uc, String username, String password)
	{
		trace("Sending Basic authorization with username: " + username);
		uc.setRequestProperty("Authorization", "Basic " + encodeRealmCredentials(username, password));
	}

	protected String encodeRealmCredentials(String username, String password)
	{
		String tmp = username + ":" + password;
		// The text user:pass is encoded with the platform default charset before Base64. For
		// example, user "a" and password "b" give "YTpi".
		return Base64.getEncoder().encodeToString(tmp.getBytes());
	}
	

	public void setRequestHeader(String key, String value) {
		trace("Adding request header: " + key + ": " + value);
		
		if (fRequestHeaders == null)
			fRequestHeaders = new Hashtable();
			
		// Setting the same key again replaces the earlier value.
		fRequestHeaders.put(key, value);
	}
	
	private void grabHeaders(URLConnection uc) {
		if (uc == null)
			return;
		String key = null;
		int n = 1;
		
		// Starts at index 1 because, for HttpURLConnection, index 0 is the status line and has a
		// null key. The loop stops at the first null key. getHeaderField(key) returns the last
		// value of a repeated header, so only that value is kept.
		while ((key = uc.getHeaderFieldKey(n++)) != null) {
			String value = uc.getHeaderField(key);
			trace(key + ": " + value);
			headers.put(key, value);
		}
	}
	
	/**
	 * Measures the destination file when one is set, and the in-memory body otherwise.
	 */
	public long getContentLength() {
		if (fDestinationFile != null) {
			return fDestinationFile.length();
		} else {
			return data.length;
		}
	}

	public String getFileName() {
		return fURL.getFile();
	}

	public int getPort() {
		return fURL.getPort();
	}

	public String getHost() {
		return fURL.getHost();
	}

	public boolean hadExceptions() {
		return lastException != null;
	}
	
	public Exception getLastException() {
		return lastException;
	}

	public void setURL(String URL)
		throws MalformedURLException {
			fURL = new URL(URL);
	}

	public URL getURL() {
		return fURL;
	}

	public void setRealmCredentials(String username, String password) {
		setUsername(username);
		setPassword(password);
	}

	public void setUsername(String username) {
		this.fUsername = username;
	}
	
	public void setPassword(String password) {
		this.fPassword = password;
	}

	protected void trace(String msg) {
		if (traceExecution)
			System.out.println(msg);
	}
	
	public void setTraceExecution(boolean traceOn) {
		traceExecution = traceOn;
	}
	
	//	Returns the argNum-th (1-based) whitespace-separated token of cmd
	public static String getArg(String cmd, int argNum) {
		StringTokenizer st = new StringTokenizer(cmd);
		int i = 1;
		
		for (i=1; i<argNum; i++) {
			st.nextToken();
		}
		return st.nextToken();
	}

//	Unit test harness from the command line
	public static void main(String[] args) {
		mainLoop(args);
	}

	/**
	 * Reads one command per line and dispatches on its prefix with startsWith, so longer commands
	 * are tested before their shorter prefixes: sdf before s, ct and cl before c, addfile/af
	 * before add/a, and dumptofile before dump/d. A single client and form are kept across
	 * commands.
	 */
	public static void mainLoop(String[] args) {
		BufferedReader br = null;
		boolean quit = false;
		
		String usage = "[q, g(et), h, c, ct, cl, s, f, t, sdf, p(ass), cpass ?]";
		String usage2 = "[q, new, add[file], dump, dumptofile <filename>, #clearform, ?]";
		String st, username = null, password = null;
		
		usage += "\n" + usage2;
		AcmeWebClient client = null;
		String fileURL = null;
		WebForm form = new WebForm();
		
		// In seconds; it bounds how long the g command waits for the request thread.
		int readTimeout = 30;
			
		if (args.length > 0) {
			fileURL = args[0];
			System.out.println("Seeded with " + fileURL);
		}
		
		File outputFile = null;
		br = new BufferedReader(new InputStreamReader(System.in));
	
		while (!quit) {
			try {
				System.out.println(usage);
				System.out.print("==>");
				st = br.readLine();
		
				// Each handled command breaks out of this labeled block, skipping the final echo.
				command: {
				// A null line means end of input, which also ends the loop.
				if (st == null || st.equals("q")) {
					quit = true;
					break command;
				}
		
				if (st.startsWith("sdf")) {
					try {
						// Skips the "sdf" prefix and its separator. The chosen file applies only
						// to the next g command.
						String path = st.substring(4).trim();
						outputFile = new File(path);
						System.out.println("Download file set to: " + outputFile.getCanonicalPath());
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					break command;
				}	
		
				// Expects "p user pass". With fewer tokens, nextToken throws and the usage text is
				// shown instead.
				if (st.startsWith("p")) {
					StringTokenizer stok = new StringTokenizer(st, " \r\n");
					
					try {
						stok.nextToken();
						username = stok.nextToken();
						password = stok.nextToken();
						System.out.println("Using: " + username + " " + password);
					} catch (Exception e) {
						System.out.println("Usage: p user pass");
					}
					break command;
				}
		
				if (st.startsWith("g")) {
					String URL = null;
					
					// "g URL" fetches that URL and remembers it. A bare "g" reuses the previous
					// URL or the one seeded from args[0].
					if (st.length() > 2) {
						URL = st.substring(2);
					
						fileURL = URL;
					} else {
						URL = fileURL;
					}
		
					client = new AcmeWebClient();
					client.setURL(URL);
					client.setUsername(username);
					client.setPassword(password);
					
					//	Do we have form field data?
					if (form != null && form.countFields() > 0) 
						client.setFormData(form);
					
					if (outputFile != null) {		//	local file specified..
						client.setDownloadFile(outputFile);
						outputFile = null;
					}
		
					client.start();
					
					//	Spin waiting for thread to complete...
					try {
						// Waits at most readTimeout seconds. After that the request thread may
						// still be running, which downloadComplete() reveals below.
						client.join(readTimeout*1000);
					} catch (Exception e) {
						System.out.println("URL Thread interrupted");
					}
								
					Throwable t = client.getLastException();
					if (t != null) {
						System.out.println("Error:" + t.toString());
						t.printStackTrace();
					} else if (!client.downloadComplete()) {
						System.out.println("Error: request did not finish in " + readTimeout + " seconds");
					} else {
						System.out.println("OK");
					}
					break command;
				}
		
				if (st.startsWith("h")) {
					Hashtable headers = client.getHeaders();
					Enumeration keys = headers.keys();
		
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String value = (String) headers.get(key);
						System.out.println(key + ": " + value);
					}
					break command;
				}
		
		
		
				if (st.startsWith("s")) {
					if (st.length() < 3) {
						System.out.println("Requires a filename! nothing written.");
					} else {
						try {
							// The console never overwrites an existing file.
							client.saveToFile(st.substring(2), false);
						} catch (IOException ie) {
							System.out.println("IOException: ");
							ie.printStackTrace();
						}
					}
					break command;
				}
		
				if (st.startsWith("?")) {
					System.out.println("Commands...");
					break command;
				}
		
				if (st.startsWith("cpass")) {
					username = null;
					password = null;
					System.out.println("Username and password cleared");
					break command;
				}
		
				if (st.startsWith("t")) {
					// Any second argument other than "on" turns tracing off.
					if (getArg(st, 2).equals("on")) {
						traceExecution = true;
						System.out.println("Tracing turned on");
					} else {
						traceExecution = false;
					}
					break command;
				}
		
				if (st.startsWith("f")) {
					String FileName = client.getFileName();
					
					System.out.println(FileName);
					break command;
				}
		
				if (st.startsWith("cl")) {
					String contentLen = client.getHeader("Content-Length");
		
					if (contentLen == null) 
						contentLen = client.getHeader("Content-length");
					
					System.out.println("Content-Length: " + contentLen);
					System.out.println("Actual Length: " + String.valueOf(client.getContentLength()));
					break command;
				}
		
				if (st.startsWith("ct")) {
					if (client != null) 
						System.out.println(client.getContentType());
					break command;
				}
		
				if (st.startsWith("c")) {
					System.out.println(client.getContent());
					break command;
				}
		
				if (st.startsWith("new") || st.startsWith("n")) {
					form = new WebForm();
					break command;
				}
		
				if (st.startsWith("addfile") || st.startsWith("af")) {
					File UploadFile = new File(form.getArg(st, 3));
					
					WebFormField field = new WebFormField();
					field.setFieldName(form.getArg(st, 2));
					field.setFieldValue(UploadFile);
					form.addField(field);
					System.out.println("Adding file to form: " + field.getFieldName() + " = " + UploadFile.getName());
					break command;
				}
		
				if (st.startsWith("#clearform") || st.startsWith("#cf")) {
					form = null;
					System.out.println("Form cleared");
					break command;
				}
		
				if (st.startsWith("add") || st.startsWith("a")) {
					WebFormField field = new WebFormField();
					field.setFieldName(form.getArg(st, 2));
					// The value is everything after the field name. For "a name John Smith" with
					// field name "name", indexOf(" ") is 1 and "name" is found at 2, so the value
					// starts at 2+4+1 = 7 and is "John Smith".
					field.setFieldValue(st.substring(st.indexOf(field.getFieldName(), st.indexOf(" ")) + field.getFieldName().length()+1));
					form.addField(field);
					System.out.println("Adding file to form: " + field.getFieldName() + " = " + field.getFieldValue());
					break command;
				}
		
				if (st.startsWith("dumptofile")) {
					String FileName = form.getArg(st, 2);
					// Writes a Content-Length line followed by the encoded form body.
					FileOutputStream fos = new FileOutputStream(FileName);
					try {
						fos.write(("Content-Length: " + form.getEncodedFormLength() + "\r\n").getBytes());
						form.writeEncodedForm(fos);
					} finally {
						fos.close();
					}
					break command;
				}
		
		
				if (st.startsWith("dump") || st.startsWith("d")) {
					System.out.println("Content-Length: " + form.getEncodedFormLength());
					System.out.println("Content-Type: " + form.getContentTypeHeader());
					form.writeEncodedForm(System.out);
					break command;
				}
		
				// Lines that match no command are echoed back.
				System.out.println("You said: " + st);
				}
		
				System.out.println("");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("Bye.");
	}
	
}
