/*
 * Exposes network functions to FileMaker scripts: HTTP form posts and GETs, whois lookups, FTP
 * operations, Base64 and URL encoding, address lookup and named text buffers. Each public jc
 * method takes one parameter string, splits it on LOCAL_DELIMITER through parseParameters, and
 * answers with a plain string, usually "OK", a value, or an "ERR: " message. HTTP calls build up
 * state over several calls (form fields, realm credentials, custom headers, download file), and
 * SubmitForm or HTTPGet consumes and resets that state. They then register the client so the
 * GetResponse functions can read its reply. Whois lookups either block or run on threads keyed by
 * a caller-chosen ID whose results arrive through whoisNotify. FTP calls share one client stored
 * in FTPClients under DEFAULT_FTP_CLIENT_ID, so FTPConnect must run before any other FTP function.
 */
package com.synonex.fmplugin.net;

import com.synonex.fm.FMPluginBroker;
import com.synonex.fm.FileMakerPlugin;
import com.synonex.fmplugin.util.FMBuffer;
import com.synonex.fmplugin.util.FMBufferManager;
import com.synonex.net.AcmeWebClient;
import com.synonex.net.WebForm;
import com.synonex.net.WebFormField;
import org.apache.commons.net.whois.WhoisClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class NetTools extends FileMakerPlugin implements WhoisNotification {
    public final String JC_PRODID = "I";
    public final String JC_KF   = "Acme NetTools.key";
    public final int JC_TEMP  = 20;
    public final String JCPREFIX = "NETT-"; // custom function prefix
    public final static int API_VERSION = 17;
    /**
     * The jc methods that take parameters split their input on this delimiter. It is a non-final
     * instance field, so changing it changes parsing for every function of this plugin instance.
     */
    public String LOCAL_DELIMITER = "|"; // parameter delimiter
    public static final String SETTINGS_FILE_NAME = "NetTools.config.properties";
    public static final int JarInternalVersion = 5;

	// PLUGIN VERSION INFORMATION
    public final static String pluginTitle 	 = "Acme NetTools Plugin";
    public final static String pluginVersion = "2.1.2";
    public final static String pluginURL   = "http://www.plugin-vendor.example/";
	public final static String pluginDesc  = "Internet Toolbox for FileMaker Pro.";
	public final static String pluginAuthor = "Copyright 2000 Example Vendor. All rights reserved.";
    public final static String pluginName  = "NetTools";
	// Function names are appended to this prefix
    final String SIG    = "NETT-"; // signature prefix
    /**
     * Full function names are SIG plus a suffix; jcBuffersDispatch compares its first argument
     * against these names case-insensitively to choose the operation.
     */
    final String LONGVERSION = SIG + "LongVersion";
    final String SHORTVERSION = SIG + "ShortVersion";
    final String WHOIS      = SIG + "Whois";
    final String GETHTTP     = SIG + "GetHTTP";
    final String SENDPOST   = SIG + "SendPost";
    final String POST = SIG + "Post";
    final String ENCODEURL = SIG + "EncodeURL";
    final String ENCODEBASE64 = SIG + "EncodeBASE64";
    final String DECODEBASE64 = SIG + "DecodeBASE64";
    final String RLOGIN     = SIG + "Rlogin";
    // buffer functions
    final String NEWBUFFER      = SIG + "NewBuffer";
    final String CLEARBUFFER    = SIG + "ClearBuffer";
    final String APPENDBUFFER   = SIG + "AppendBuffer";
    final String DELETEBUFFER   = SIG + "DeleteBuffer";
    final String EXISTSBUFFER   = SIG + "ExistsBuffer";
    final String GETBUFFER      = SIG + "GetBuffer";
    final String LISTBUFFERS    = SIG + "ListBuffers";

	private String LastCookie = null;
    /**
     * Holds the result of the last blocking whois lookup. whoisNotify sets it when called with a
     * null thread ID, and jcWhois clears it before each lookup so a stale answer is never
     * returned.
     */
    private String WhoisResults = null;
    /**
     * Filled by whoisNotify for threaded lookups; an entry stays until jcWhoisGetResults reads it
     * or a new lookup reuses the same ID.
     */
    private Hashtable WhoisResultsTable = new Hashtable(); // whois results by thread ID
    /**
     * Maps each caller-chosen ID to its running WhoIS thread. jcWhoisGetResults uses it to join a
     * thread whose result has not arrived yet.
     */
    private Hashtable WhoisThreads = new Hashtable(); // whois lookup threads by thread ID
    /**
     * Stores the last status message passed to WebRequestNotification.
     */
    private String WebRequestResults = null;
    private FMBufferManager fBuffers;
    /**
     * The single web form shared by the form functions; the token arguments of the form accessors
     * are ignored, so only one form exists at a time.
     */
    private WebForm priv_form = null;
    private String realm_user = null;
    private String realm_pw = null;
    private boolean followRedirects = true;
    /**
     * The most recent HTTP client after SubmitForm or HTTPGet; every GetResponse function and
     * SaveDownloadToFile read the reply from it.
     */
    private AcmeWebClient lastRequest = null;
    /**
     * Set by SetDownloadFile and handed to the next request's client, then reset to null by
     * SubmitForm or HTTPGet, so it applies to one request only.
     */
    private File priv_SaveRequestToFile = null;
	private final String ERR_MISSING_RESPONSE = "ERR: No cached results found";
	/**
	 * Created on the first AddRequestHeader call. SubmitForm and HTTPGet copy it into the client
	 * and then set it back to null.
	 */
	private Properties customHeaders = null;

    // FTP
	protected final String DEFAULT_FTP_CLIENT_ID = "<default>"; // for single client ops
	protected final String NO_CLIENT_ERR = "ERR: Invalid state. No connection to an FTP server. Please use FTPConnect first."; // standard error message.
    protected Hashtable FTPClients = new Hashtable(); // FTP clients by client ID
    /**
     * The listing from the last FTPListFiles or FTPListFilesLongFormat call, read by position in
     * FTPListingGetFileInfo.
     */
    protected FTPFile[] LastDirListing = null;


	// local functions/constructors
    public NetTools() {
        // If creating the buffer manager throws, the error is only printed, and fBuffers stays
        // null. The broker's debug flag sets the static tracing switch of the web client, so
        // tracing then applies to all clients.
        try {
			fBuffers = new FMBufferManager();
			if (FMPluginBroker._debug)
				AcmeWebClient.traceExecution = true;
        } catch (Exception e1) {
            System.out.println("Error instantiating Acme NetTools Plugin: " + e1.toString());
        }
    }

	// PRIVATE DATA ACCESS METHODS
    private void registerWebClient(AcmeWebClient c, String token) {
		// The token is ignored. One slot holds the latest client, so each new request replaces the
		// response that the readers of the previous one would have seen.
		lastRequest = c;
	}

	/**
	 * Drops the registered client, after which the response readers return ERR_MISSING_RESPONSE
	 * until another request registers one.
	 */
	private void clearWebClient(String token) {
		lastRequest = null;
	}

	private AcmeWebClient getWebClient(String token) {
		return lastRequest;
	}

	// WEB FORM SPECIFIC METHODS
	private WebForm newWebForm(String token) {
		// Any existing form and its fields are discarded; AddField, AddFileField and SubmitForm
		// call this only when no form exists.
		debug(this,"Creating new web form.");
		priv_form = new WebForm();
		return priv_form;
	}

	private WebForm getWebForm(String token) {
		return priv_form;
	}

	/**
	 * Called after every SubmitForm, so fields never carry over into the next submit.
	 */
	private void clearWebForm() {
		debug(this,"Clearing Web Form");
		priv_form = null;
	}

    //
    // PLUGIN FUNCTIONS
    //
	public String jcSetFollowRedirects(String param) {
		// NETT-SetFollowRedirects|boolean
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		boolean r = false;
		if (vp.size()<1) {
            return "ERR: Missing boolean value.";
		}
		try {
			// Boolean.valueOf yields true only for "true" in any letter case; any other text, such
			// as "yes" or "1", gives false rather than an error.
			r = (Boolean.valueOf((String)vp.elementAt(0))).booleanValue();
			// Unlike credentials and headers, this setting is not reset after a request; it
			// applies to every later SubmitForm and HTTPGet.
			followRedirects = r;
			debug(this,"following redirects? " + followRedirects);
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
		return "OK: FollowRedirects set to " + String.valueOf(r);
	}

	public String jcSetTraceHTTPExecution(String param) {
		// NETT-SetTraceHTTPExecution|boolean
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		boolean r = false;
		if (vp.size()<1) {
            return "ERR: Missing boolean value.";
		}
		try {
			r = (Boolean.valueOf((String)vp.elementAt(0))).booleanValue();
			// The flag is static, so it switches tracing for all web clients, not just the next
			// request.
			AcmeWebClient.traceExecution = r;
			debug(this,"HTTP Client tracing on? " + AcmeWebClient.traceExecution);
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
		return "OK: execution tracing set to " + String.valueOf(r);
	}

	public String jcSetRealmCredentials(String param) {
		// NETT-SetRealmCredentials|user|[password]
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		// Always answers "OK", even with no parameters.
		String r = "OK";

		// With no parameters the user name keeps its previous value while the password still
		// becomes "". Example: "bob|pw" stores bob and pw, "bob" stores bob with an empty
		// password. SubmitForm and HTTPGet pass both values to their client and then reset both to
		// null.
		if (vp.size()>0) {
			realm_user = (String)vp.elementAt(0);
		}

		if (vp.size()>1) {
			realm_pw = (String)vp.elementAt(1);
		} else {
			debug(this,"Empty password passed to SetRealmCredentials");
			realm_pw = "";
		}

		return r;
	}
	public String jcAddRequestHeader(String param) {
		// NETT-AddRequestHeader|name|value
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		String key,value;

		// Both name and value are required; a header with an empty value must still be written
		// with its delimiter.
		if (vp.size()<2) {
			return "ERR: Invalid parameter list. Requires header name and header value";
		} else {
			key = (String)vp.elementAt(0);
			value = (String)vp.elementAt(1);
		}

		if (customHeaders==null) {
			customHeaders = new Properties();
		}

		// Headers are stored by name, so adding the same name twice keeps only the later value;
		// all of them are sent with the next request only.
		customHeaders.put(key,value);

		return "OK";
	}

	public String jcNewForm(String param) {
		// Replaces any current form with an empty one, discarding fields added so far.
		newWebForm(null);
		return "OK";
	}

	public String jcGetEncodedForm(String param) {
		// Encodes the current form without submitting or clearing it, so it can be inspected and
		// then still posted.
		WebForm form = getWebForm(null);
		try {
			if (form != null)
				return form.getEncodedForm();
			else
				return "ERR: No web form opened";
		} catch (IOException e) {
			return "ERR: " + e.getMessage();
		}
	}

	public String jcAddFileField(String param) {
		try {
			debug(this,"Adding file upload to web form");
			WebForm form = getWebForm(null);

			// A form is created on demand, so AddFileField may start a new form just like
			// AddField.
			if (form==null)
				form = newWebForm(null);

			Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);

			if (vp.size()<2)
				return "ERR: invalid parameter count. Requires form field name and path to local file";

			String name = (String)vp.elementAt(0);

			File upload = new File((String)vp.elementAt(1));

			// Only existence is checked here; File.exists is also true for a directory, so a
			// directory path passes this test.
			if (!upload.exists()) // file doesn't exist
				return "ERR: File not found: " + vp.elementAt(1);

			WebFormField field = new WebFormField();
			field.setFieldName(name);
			// The field stores the File object; its content is not read by this method.
			field.setFieldValue(upload);
			form.addField(field);

			return "OK: file \"" + vp.elementAt(1) + "\" added to form with name: " + name;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERR: " + e.getMessage();
		}
	}

	public String jcAddField(String param) {
		WebForm form = getWebForm(null);

		if (form==null) {
			form = newWebForm(null);
		}
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		int param_count = vp.size();
		// A missing value is allowed and becomes an empty string, e.g. "q" adds field q with value
		// "".
		if ( param_count < 1 ) return "ERR: invalid parameter count (need fieldname, fieldvalue)";
		String name = (String)vp.elementAt(0);
		String value = "";
		if (param_count>1)
			value = (String)vp.elementAt(1);
		if (FMPluginBroker._debug)
			debug(this,"Adding Field: " + name + " = " + value);

		WebFormField field = null;
		try {
			field = new WebFormField(0, name, value);
		} catch (Exception e) {
			e.printStackTrace();
			return "ERR: " + e.getMessage();
		}

		form.addField(field);
		return "OK";
	}

	/**
	*	Sets the file the next request's content is saved to. Must call before SubmitForm or HTTPGet.
	*	NETT-SetDownloadFile|[filepath]|[replace]
	*/
	public String jcSetDownloadFile(String param) {
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		String jc_path = null;
		boolean replace = false;

		if (vp.size()<1) {
            return "ERR: Missing filepath.";
		}

		try {
			jc_path = (String)vp.elementAt(0);

			// The field is set before the checks, so each refusal below must reset it to null or
			// the next request would still write to the refused path.
			priv_SaveRequestToFile = new File(jc_path);

			if (vp.size()>1) { // replace file flag specified.
				// The replace flag is parsed by Boolean.valueOf, so only "true" in any case allows
				// overwriting. Example: an existing file with "path|true" is accepted, while
				// "path" or "path|yes" is refused.
				replace = (Boolean.valueOf((String)vp.elementAt(1))).booleanValue(); // TRUE for replace
			}

			debug(this,"Downloaded URL will be saved to file " + jc_path + "; replacing = " + replace);

			// check to make sure new file doesn't already exist
			if (priv_SaveRequestToFile.exists()&&(!replace)) {
				priv_SaveRequestToFile = null; // refused: the next request keeps its content
				return "ERR: File " + jc_path + " already exists. Specify the \"replace\" option";
			}

			// Reached only when replacing is allowed or the path is new; an existing directory is
			// refused even with the replace flag.
			if (priv_SaveRequestToFile.exists()&&priv_SaveRequestToFile.isDirectory()) {
				priv_SaveRequestToFile = null;
				return "ERR: " + jc_path + " is a directory!";
			}
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}

		return "OK";
	}

	/**
	*	Saves the content of the previous request to a file. Call after HTTPGet or SubmitForm.
	*	NETT-SaveDownloadToFile|[filepath]|[replace]
	*/
	public String jcSaveDownloadToFile(String param) {
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		String jc_path = null;
		boolean replace = false;
		File f = null;


		if (vp.size()<1) {
            return "ERR: Missing filepath.";
		}

		try {
			jc_path = (String)vp.elementAt(0);

			// Unlike SetDownloadFile this works after the request: the same existence and
			// directory checks run, then the registered client writes its content.
			f = new File(jc_path);

			if (vp.size()>1) { // replace file flag specified.
				replace = (Boolean.valueOf((String)vp.elementAt(1))).booleanValue(); // TRUE for replace
			}

			debug(this,"Saving downloaded URL to file " + jc_path + "; replacing = " + replace);

			// check to make sure new file doesn't already exist
			if (f.exists()&&(!replace)) {
				return "ERR: File " + jc_path + " already exists. Specify the \"replace\" option";
			}

			if (f.exists()&&f.isDirectory()) {
				return "ERR: " + jc_path + " is a directory!";
			}

			AcmeWebClient cli = getWebClient(null);
			if (cli == null)
				return ERR_MISSING_RESPONSE;

			// The replace flag is passed through as well, and the returned count goes into the
			// reply, e.g. "OK: 2048 bytes written to ...".
			int bytes = cli.saveToFile(jc_path, replace);

			return "OK: " + bytes + " bytes written to \"" + jc_path + "\"";
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	/**
	*	Submits the current form to a URL w/the specified timeout value. Basic password realm authentication will be automatically filled out using the currently registered credentials.
	*	NETT-SubmitForm|[url]|[timeout in seconds]
	* 	returns "ERR: [error message]" on failure
	*	returns "OK" if request completed successfully
	*/
	public String jcSubmitForm(String param) {
		try {
			String request_string = null;
			// Used when no timeout is given or when the given text is not a base-10 integer; a bad
			// value is only logged, not reported.
			int timeout_seconds = 30; // request timeout value
			Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
			String server_response = "ERR; Internal Error";

			if (vp.size()<1) {
				return "ERR: Invalid parameters. Must send submit URL at least.";
			}

			// The previous response is dropped first, so after an invalid URL the response readers
			// report no cached results instead of showing the old reply.
			clearWebClient(null);	// clear previous requests
			request_string = (String)vp.elementAt(0);

			if (vp.size()>1) { // timeout value specified.
				try {
					timeout_seconds = (Integer.parseInt((String)vp.elementAt(1), 10));
				} catch (NumberFormatException e) {
					debug(this,"Invalid timeout value provided to SubmitForm: " + vp.elementAt(1));
				}
			}


			WebForm form = getWebForm(null);
			// Submitting without a prior AddField or NewForm sends an empty form instead of
			// failing.
			if (form == null) {
				debug(this,"SubmitForm: No form previously created, sending empty form (this is probably not what you want...).");
				form = newWebForm(null);
			}

			// The client runs the request on its own thread (start, join, isAlive), so this method
			// can bound the wait with the timeout.
			final AcmeWebClient client = new AcmeWebClient();
			client.setFollowRedirects(followRedirects);
			if (customHeaders!=null) {
				String key = null;
				Enumeration e = customHeaders.keys();
				while (e.hasMoreElements()) {
					key = (String)e.nextElement();
					client.setRequestHeader(key, (String)customHeaders.get(key));
				}
			}
			if (priv_SaveRequestToFile != null)
				client.setDownloadFile(priv_SaveRequestToFile);
			// An invalid URL returns before the cleanup below, so the form, headers, credentials
			// and download file stay set for the next attempt.
			try {
				client.setURL(request_string);
			} catch (MalformedURLException mue) {
				return "ERR: Invalid URL (" + mue.getMessage() + ")";
			}

			client.setRealmCredentials(realm_user, realm_pw);
			client.setFormData(form);
			client.start();

			try {
				// Seconds become milliseconds, e.g. 30 gives 30000. Thread.join(0) waits without
				// limit, so a timeout of 0 blocks until the request ends; a negative value makes
				// join throw IllegalArgumentException, which the Throwable catch swallows.
				client.join(timeout_seconds * 1000); // wait for the request thread, up to the timeout
				if (client.isAlive()) {
					// A request still running after the wait is stopped so it cannot keep writing
					// into the registered client.
					client.stop();
				}
			} catch (InterruptedException ie) {
					debug(this,"Received interrupt Exception while waiting for FORM post to complete");
			} catch (Throwable t) {
				// other failures while waiting are ignored; the client state is checked below
			}

			// free up used resources (form...)
			registerWebClient(client, "default");
			clearWebForm();

			// All per-request settings are one-shot: they are reset here whether or not the
			// request succeeded.
			customHeaders = null;
			realm_user = null;
			realm_pw = null;
			priv_SaveRequestToFile = null;

			// A recorded exception is reported before the completion check, so a failed request
			// shows its error rather than the timeout message.
			Throwable t = client.getLastException();
			if ( t!=null ) {
				return "ERR: Error loading URL: " + t.getMessage();
			}
			if (!client.downloadComplete()) {
				return "ERR: Request did not finish before timeout value exceeded (using timeout of " + timeout_seconds + " seconds).";
			}

			return "OK";
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}


	/**
	*	Sends a GET request to a URL, using the currently registered realm credentials.
	*	NETT-HTTPGet|URL|[timeout in seconds]
	*/
	public String jcHTTPGet(String param) {
		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);

		String request_string = null;

		// Default wait in seconds; a non-numeric value keeps it and is only logged.
		int timeout = 30;

		try {

			if (vp.size()<1) {
				return "ERR: No URL specified";
			}

			request_string = (String)vp.elementAt(0);

			if (vp.size()>1) {
				try {
					timeout = (Integer.parseInt((String)vp.elementAt(1), 10));
				} catch (NumberFormatException e) {
					debug(this,"Invalid timeout value provided to SubmitForm: " + vp.elementAt(1));
				}
			}

			// Unlike SubmitForm, the previous client is not cleared first, so after an invalid URL
			// the old response stays readable, and no form data is attached.
			AcmeWebClient client = new AcmeWebClient();
			client.setFollowRedirects(followRedirects);
			if (customHeaders!=null) {
				String key = null;
				Enumeration e = customHeaders.keys();
				while (e.hasMoreElements()) {
					key = (String)e.nextElement();
					client.setRequestHeader(key, (String)customHeaders.get(key));
				}
			}
			if (priv_SaveRequestToFile != null)
				client.setDownloadFile(priv_SaveRequestToFile);
			try {
				client.setURL(request_string);
			} catch (MalformedURLException mue) {
				return "ERR: Invalid URL (" + mue.getMessage() + ")";
			}
			client.setRealmCredentials(realm_user, realm_pw);
			client.start();
			try {
				// The same millisecond conversion applies as in SubmitForm: 0 waits without limit,
				// and a negative value skips the wait.
				client.join(timeout*1000); // wait for the request thread, up to the timeout
				if (client.isAlive()) {
					client.stop();
				}
			} catch (InterruptedException ie) {
				debug(this,"Received interrupt Exception while waiting for FORM post to complete");
			} catch (Throwable t) {
				// other failures while waiting are ignored; the client state is checked below
			}

			// Registration and the one-shot reset happen on every path past the URL check,
			// including timeouts and request errors.
			registerWebClient(client, "default");

			realm_user = null;
			realm_pw = null;
			priv_SaveRequestToFile = null;
			customHeaders = null;

			Throwable t = client.getLastException();
			if ( t!=null ) {
				return "ERR: Error loading URL: " + t.getMessage();
			} else if (!client.downloadComplete()) {
				return "ERR: Request did not finish before timeout value exceeded (using timeout of " + timeout + " seconds).";
			} else {
				return "OK";
			}
		} catch (Exception e) {
			return "ERR: Internal error - " + e.getMessage();
		}
	}

	/**
	*	Returns the entire web response OR a segment of it.
	*	The start offset is 1-based.
	*	NETT-GetResponseData|optional [start len]
	*/
	public String jcGetResponseData(String param) {
		// Cap used as the default length only when a start offset is given; a call without
		// parameters returns the whole content regardless of size.
		final int MAX_RETURN_LEN = 64512; // max string return length
		int bstart = 0;
		int blen = MAX_RETURN_LEN;
		boolean boundsSet = false;

		try {
			AcmeWebClient cli = getWebClient(null);
			if (cli == null)
				return ERR_MISSING_RESPONSE;

			// A FileNotFoundException signals that the content is held in memory; any returned
			// path means the body was written to disk and is not cached, so an error naming the
			// file is returned.
			try {
				String filename = cli.getLocalFilePath();
				return "ERR: Content saved to local file: " + filename + "; not available in internal cache.";
			} catch (FileNotFoundException f) {
				// no local file; content is held in memory
			}

			Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);

			if (vp.size()>0) {
				try {
					bstart = Integer.parseInt((String)vp.elementAt(0), 10);
				} catch (NumberFormatException nfe) {
					return "ERR: Invalid start offset (" + vp.elementAt(0) + ")";
				}

				// Offsets are 1-based; a start of 0 is left at 0, so "0" and "1" both select the
				// first character. A negative start stays negative and is rejected below.
				if (bstart > 0)
					bstart--; // convert to 0-based index

				if (bstart < 0)
					return "ERR: Invalid start offset (" + vp.elementAt(0) + "); must be a positive value";

				boundsSet = true;
			}

			// Example with 100 characters of content: "95|10" gives bstart 94 and blen 10; 94 + 10
			// exceeds 100, so substring(94) returns the last 6 characters.
			if (vp.size()>1) { // ranged result
				try {
					blen = Integer.parseInt((String)vp.elementAt(1), 10);
				} catch (NumberFormatException nfe) {
					return "ERR: Invalid data length parameter (" + vp.elementAt(1) + ")";
				}
				if (blen < 0)
					return "ERR: Invalid data length parameter (" + vp.elementAt(1) + "); must be a positive value";

				boundsSet = true;
			}

			// The length is only used in the debug message; ranges are checked against the string
			// length of the content.
			final long content_len = cli.getContentLength();

			if (!boundsSet){
				debug(this,"returning URL content (" + content_len + " bytes)");
				return cli.getContent();
			} else {
				debug(this,"return content range, bytes " + bstart + " - " + (bstart + blen));
				String response = cli.getContent();
				// A start beyond the end yields an empty string rather than an error; a start
				// equal to the length also yields "" through substring below.
				if (bstart > response.length())
					return "";

				if (bstart + blen > response.length())
					return response.substring(bstart);

				return response.substring(bstart, bstart + blen);
			}
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	/**
	*	Returns the total response data length.
	*	NETT-GetResponseLength
	*/
	public String jcGetResponseLength(String param) {
        AcmeWebClient cli = getWebClient(null);

		if (cli == null)
            return ERR_MISSING_RESPONSE;

        // Reports the client's content length, which may differ from the string length used by
        // GetResponseData's ranges.
        return String.valueOf(cli.getContentLength());
    }

	/**
	*	Returns the response content type.
	*	NETT-GetContentType
	*/
	public String jcGetContentType(String param) {
        AcmeWebClient cli = getWebClient(null);

		if (cli == null)
            return ERR_MISSING_RESPONSE;

        return cli.getContentType();
    }

	/**
	*	Returns the response headers, one header per line (separated by "\r").
	*	header components are separated by ": " - Name: Value
	*	NETT-GetResponseHeaders
	*/
	public String jcGetResponseHeaders(String param) {
		AcmeWebClient cli = getWebClient(null);
        if (cli == null)
            return ERR_MISSING_RESPONSE;

		// Hashtable enumeration order is unspecified, so headers come back in no particular order.
		Hashtable headers = cli.getHeaders();

		StringBuffer buf = new StringBuffer();

		String key = null;
		if (headers!=null){
			Enumeration e = headers.keys();
			while (e.hasMoreElements()) {
				key = (String)e.nextElement();

				// Every header line ends with "\r", including the last one, e.g. "Server:
				// x\rContent-Type: text/html\r".
				buf.append(key + ": " + headers.get(key) + "\r");
			}
			return buf.toString();
		}

		return "";
	}

	/**
	*	Returns specific response header by name; empty string
	*	if the header name was not found.
	*	NETT-GetResponseHeader|name
	*/
	public String jcGetResponseHeader(String param) {
		String response = ERR_MISSING_RESPONSE;

		AcmeWebClient cli = getWebClient(null);
        if (cli == null)
            return ERR_MISSING_RESPONSE;

		Vector vp = super.parseParameters(param, LOCAL_DELIMITER, true);
		if (vp.size() > 0) {
			// A header the client does not have yields an empty string, so "" cannot be told apart
			// from a header with an empty value.
			response = cli.getHeader((String)vp.elementAt(0));
			if (response == null)
				return "";
			return response;
		}
		return "ERR: Missing header name";
	}

	/**
	*	Obsolete; SubmitForm replaces it.
	*/
	public String jcHTTPPost(String param) {
		// Parameters are parsed but ignored; the function always returns the same error.
		super.parseParameters(param, LOCAL_DELIMITER, true);
		return "ERR: No longer supported. Use SubmitForm instead.";
	}

    private String jcGetLastCookie(String param) {
        // Returns "" while no cookie has been stored.
        if (LastCookie==null)
            return "";
        return LastCookie;
    }

	//
	// Util Libraries
	public String jcDecodeBASE64(String s) { //decodes a base64-encoded string. NETT-DecodeBASE64|data
        Vector vp = super.parseParameters(s, LOCAL_DELIMITER, true);

		if (vp.size()<1)
			return "";

		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
			// the decoded bytes become a String with the platform default charset.
			return (new String(Base64.getMimeDecoder().decode((String)vp.elementAt(0))));
		} catch (IllegalArgumentException ioe) {
			return "ERR: " + ioe.getMessage();
		}
	}

	/**
	 * With no parameter the result is "". Example: "abc" encodes to "YWJj"; the MIME encoder
	 * breaks output longer than 76 characters into CRLF-separated lines.
	 */
	public String jcEncodeBASE64(String s) { //returns a base64 wrapped string. NETT-EncodeBASE64|data
        Vector vp = super.parseParameters(s, LOCAL_DELIMITER, true);

		if (vp.size()<1) {
			return "";
		} else {
			s = (String)vp.elementAt(0);
		}
		// getBytes uses the platform default charset, so non-ASCII input encodes differently on
		// different systems.
		return Base64.getMimeEncoder().encodeToString(s.getBytes());
	}

	public String jcEncodeURL(String s) { // encodes a URL/POST query. "NETT-EncodeURL|string to encode";
        Vector vp = super.parseParameters(s, LOCAL_DELIMITER, true);

		// The one-argument encode uses the platform default encoding; spaces become "+", e.g. "a
		// b&c" gives "a+b%26c".
		if (vp.size()>0)
			return URLEncoder.encode((String)vp.elementAt(0));

		return "";
	}

	// queries the OpenSRS whois server directly
	private String jcOpenSRSWhois(String s) {
		final String whois = "whois.opensrs.net";
		Vector ps = super.parseParameters(s, LOCAL_DELIMITER, true);

		String request_string = "";
		Socket socket = null;
		String LF = System.getProperty("line.separator");
		PrintWriter out = null;
		StringBuffer sb = new StringBuffer();

		if (ps.size()<1)
			return "ERR: missing whois search string";
		else {
			request_string = (String)ps.elementAt(0);
		}

		try {
			// Opens a plain socket to the fixed server on the standard whois port from
			// WhoisClient.
			socket = new Socket(whois, WhoisClient.DEFAULT_PORT);
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			BufferedReader sockIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// The query is sent with CRLF and the whole reply is read until the server closes the
			// connection; lines are rejoined with the platform line separator.
			out.print(request_string + "\r\n");
			out.flush();
			String line = null;
			while ((line = sockIn.readLine()) != null) {
				sb.append(line + LF);
			}
			try {
				socket.close();
			} catch (Exception e) {}
		} catch (SocketException se) {
 			// Errors come back as the exception's toString, without the "ERR: " prefix used
 			// elsewhere.
 			return se.toString();
		} catch (IOException ioe){
			return ioe.toString();
		}
		return sb.toString();
	}


	// whois notification method (whois threads report asynchronously)
    public void whoisNotify(String results, String threadid) {
        // A threaded result is stored under its ID; a blocking lookup passes a null ID and writes
        // the single WhoisResults field that jcWhois polls after joining.
        if (threadid!=null) { // keep results by thread ID
            WhoisResultsTable.put(threadid, results);
			debug(this,"Whois Results [" + threadid + "] " + System.getProperty("line.separator") + results);
        } else { // a blocking lookup
            WhoisResults = results;
        }
    }

	// web request notification
    public void WebRequestNotification(String statusMessage){
        WebRequestResults = statusMessage;
    }


    private Thread lookupWhoisThread(String threadid){
        try {
            // Returns null for an unknown ID and also when the lookup throws, for example on a
            // null ID.
            if (WhoisThreads.containsKey(threadid)){
                return (Thread)WhoisThreads.get(threadid);
            }
        } catch (Exception e) {
			debug(this, "Exception thrown in lookupWhoisThread(). " + e.getMessage());
		}
        return null;
    }


    private void removeWhoisThreadResults(String threadid){
        try {
            // Discards a stored result so a newer lookup with the same ID cannot be answered with
            // the old one.
            if (WhoisResultsTable .containsKey(threadid)){
                WhoisResultsTable.remove(threadid);
            }
        } catch (Exception e) {
			debug(this, "Exception thrown in removeWhoisThreadResults(). " + e.getMessage());
		}
    }

	/*
	*	NETT-WhoisGetResults|threadID
	*/
    public String jcWhoisGetResults(String s) { // results will be blank if thread didn't finish, or none exists
		// Stays "" when no result exists, so a blank answer means the lookup is unknown, already
		// read, or not finished after the wait.
		String tempResult = "";

		try {
			Vector ps = super.parseParameters(s, LOCAL_DELIMITER, true);

			if (ps.size()<1)
				return "ERR: missing whois thread ID parameter.";

			String threadid = (String)ps.elementAt(0);

			debug(this,"Requested whois results for Thread:" + threadid);

				// If the result has not arrived but the thread is known, wait up to 10 seconds for
				// it before looking again.
				if ( (!WhoisResultsTable.containsKey(threadid)) && WhoisThreads.containsKey(threadid)){
					Thread t = (Thread)WhoisThreads.get(threadid);
					if (t!=null) {
						debug(this,"Waiting for whois thread to complete; Thread ID:" + threadid);
						t.join(10000);
					}
				}

			if (WhoisResultsTable.containsKey(threadid)) {
				debug(this,"Whois thread results found for thread ID:" + threadid);
				tempResult = (String)WhoisResultsTable.get(threadid);
				// Both entries are removed after a successful read, so a second call with the same
				// ID returns "".
				WhoisResultsTable.remove(threadid);
				WhoisThreads.remove(threadid);
			} else {
				debug(this,"Whois thread results NOT found! Thread ID: " + threadid);
			}
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}

		return tempResult;
    }

	/*
	*	NETT-Whois|target|[server]|[thread ID]
	*/
    public String jcWhois(String s) {
        String whois = null;
        final int timeout = 10000; // timeout in milliseconds
        String threadid = null;

        // clear the previous whois result
        WhoisResults = null;

        Vector ps = super.parseParameters(s, LOCAL_DELIMITER, true);

		if (ps.size()<1)
			return "ERR: missing whois search string";
		else
            s = (String)ps.elementAt(0);

        // An empty or missing server parameter falls back to the built-in default whois host.
        if (ps.size()>=2) {
            whois = (String)ps.elementAt(1);
        }

        if (whois==null || whois.length()==0)
            whois = "rs.internic.net";


        // Threading is chosen only when exactly three parameters are given; an empty ID falls back
        // to a blocking lookup.
        if (ps.size()==3){   // threading requested
            threadid = (String)ps.elementAt(2);
            // if empty string specified, treat as blocking...
            if (threadid.length()==0)
                threadid = null;
        }

        final WhoIS w = new WhoIS(s, whois, threadid);
        // The WhoIS thread reports back through whoisNotify on this object.
        w.setWhoisNotification(this);

        if (threadid!=null) { // async behavior - keep the thread by ID and return OK
            // WhoisThreads holds only WhoIS objects, so the cast is valid. An earlier lookup with
            // the same ID is told not to report, and its stored result is dropped, so only the new
            // lookup can fill that ID.
            WhoIS dup = (WhoIS)lookupWhoisThread(threadid);

            if (dup!=null) {
                dup.setReturnResults(false);
                debug(this,"Killing whois thread with duplicate threadID: " + threadid);
                removeWhoisThreadResults(threadid);
            }

            debug(this,"Starting whois thread: " + threadid);

            // The new thread replaces the old one under the same ID before it starts, and the
            // caller collects the result later with WhoisGetResults.
            WhoisThreads.put(threadid, w);
            w.start();
            return "OK";
        } else {
            w.start();

            try {
                // Success is judged by whether a result was delivered, not by whether the thread
                // ended; with the 10000 ms timeout the message reads "10 seconds".
                w.join(timeout);
                if (WhoisResults != null){
                    return WhoisResults;
                } else {
                    w.interrupt(); // terminate whois query
                    return "ERR: Whois lookup timed out after " + (timeout / 1000) + " seconds to " + whois;
                }
            } catch (InterruptedException ie) {
                // just return whatever results we have.
                return WhoisResults;
            }
        }
    }

    /**
     * Synchronous lookup through the commons-net WhoisClient. The server parameter is used only
     * when exactly two parameters are given, and errors return the exception's toString.
     */
    public String Whois(String s) {
		Vector ps = super.parseParameters(s, LOCAL_DELIMITER, true);
		String whois = null;
		String results = "";

		if (ps.size()<1)
			return "ERR: missing whois search string";
		else
            s = (String)ps.elementAt(0);

		if (ps.size()==2) {
			whois = (String)ps.elementAt(1);
		}

		if (whois==null || whois.length()==0)
			whois = "rs.internic.net";

		WhoisClient whoisclient = new WhoisClient();

		try {
			whoisclient.connect(whois); // connect to the defined host.
			results = whoisclient.query(s);
		} catch (SocketException se) {
 			return se.toString();
		} catch (IOException ioe){
			return ioe.toString();
		} finally {
			try {
				// Disconnect runs on every path, including failures, and its own IOException is
				// ignored so it cannot replace the result.
				whoisclient.disconnect();
			} catch (IOException ioe) {}
		}

		// The reply's LF line ends are turned into CR before returning.
		return fixLineEnds(results);
    }

	// FTP METHODS
	// clients are kept by ID
	private AcmeFTPClient newFtpClient(String id) {
		// The new client is stored under the given ID at once; on failure null is returned and
		// nothing is stored.
		try {
			AcmeFTPClient cli = new AcmeFTPClient();
			if (cli!=null)
				FTPClients.put(id, cli);
			return cli;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void removeFtpClient(String id) {
		FTPClients.remove(id);
	}

	/**
	 * With create false a missing client yields null, which the FTP functions turn into
	 * NO_CLIENT_ERR; only FTPConnect passes true.
	 */
	private AcmeFTPClient getFtpClient(String id, boolean create) {
		AcmeFTPClient cli = (AcmeFTPClient)FTPClients.get(id);
		debug(this,"Retrieving client: " + cli);

		if (cli==null && create)
			cli = newFtpClient(id);

		return cli;
	}

	public String jcFTPConnect(String s) {
		try {
			Vector v = parseParameters(s, LOCAL_DELIMITER, true);

			// All three of server, user name and password are required.
			if (v.size()<3)
				return "ERR: Invalid parameters. Please send server|username|passwd";

			debug(this,"Connecting to FTP server");
			AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, true);

			if (cli==null)
				System.out.println("Unable to create FTP client!");

			boolean okconnect = false; // false until otherwise determined

			debug(this,"New client created");
			// An existing session on the shared client is closed first; a failure to disconnect is
			// only logged and the new connection is still attempted.
			if ( cli.isConnected() ) {
				debug(this,"Disconnecting previous connection.");
				try {
					cli.disconnect();
				} catch (IOException ioe) {
					debug(this,ioe.getMessage());
				}
			}

			String server = (String)v.elementAt(0);
			String username = (String)v.elementAt(1);
			String passwd   = (String)v.elementAt(2);

			debug(this,"Connecting to server " + server + " as " + username);
			// The assignment inside the condition records the connect result; login runs only when
			// connect succeeded, and either failure leaves okconnect false.
			if (okconnect = cli.connect(server)) // if connect succeeds, login.
				okconnect = cli.login(username, passwd);

			if (okconnect) {
				debug(this,"Connected to " + server);
			} else {
				debug(this,"Failed to connect to " + server);
			}

			// On failure the server's last reply text is returned after "ERR: ".
			return okconnect ? "OK" : "ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	public String jcFTPDisconnect(String s) {
		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			cli.disconnect();
			return "OK";
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		} finally {
			debug(this,"Removing disconnected ftp client");
			removeFtpClient(DEFAULT_FTP_CLIENT_ID);
		}
	}

	public String jcFTPGetSystemName(String s) {
		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			return cli.getSystemName();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	/**
	*	Checks whether a remote file exists.
	*   NETT-FTPFileExists|filename or path
	*/
	public String jcFTPFileExists(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		// Exactly one parameter is accepted; extra delimiters make the call fail.
		if (v.size()!=1) {
			return "ERR: Invalid parameters. Specify the file name or file path.";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			return cli.remoteFileExists((String)v.elementAt(0))?"YES":"NO";
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	// remote file store
	//	NETT-FTPStoreFile|local filepath|[remote path]
	public String jcFTPStoreFile(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);
		String destination = null;

		if (v.size() < 1) {
			return "ERR: Invalid parameters. Must specify local file path | [remote file name].";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			// Without a second parameter the destination stays null and is passed as null to
			// storeFile.
			if (v.size()>1) {
				destination = (String)v.elementAt(1);
				debug(this,"Storing file " + v.elementAt(0) + " as " + destination);
			} else {
				debug(this,"Storing file " + v.elementAt(0) + " to same name on server");
			}

			boolean ok = cli.storeFile((String)v.elementAt(0), destination);

			if (ok) {
				debug(this,"File stored successfully");
			} else {
				debug(this,"File upload failed. Server said: " + System.getProperty("line.separator") + cli.getReplyString());
			}

			return ok?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	// stores string data as a remote file; further | separated parameters are joined back into the data
	//	NETT-FTPStoreData|remote path|data
	public String jcFTPStoreData(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()<2) {
			return "ERR: Invalid parameters. Requires remote filepath followed by the file data.";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String finaldata = null;

			// The data itself may contain the delimiter: with more than two parameters, parameters
			// from the second onward are joined back with "|". Example: "a.txt|x|y|z" stores
			// "x|y|z" in a.txt, while "a.txt|x" stores "x".
			if (v.size()>2) { // add | delimited strings
				for (int i=1;i<v.size();i++) {
					if (finaldata==null) {
						finaldata = (String)v.elementAt(i);
					} else {
						finaldata = finaldata + "|" + v.elementAt(i);
					}
				}
			}

			debug(this,"Uploading data buffer to FTP server.");

			// storeString takes the data first and the remote path second, the reverse of the
			// parameter order.
			boolean ok = cli.storeString(
				(finaldata==null?(String)v.elementAt(1):finaldata),
				(String)v.elementAt(0));

			debug(this,"Data upload " + (ok?"SUCCEEDED":"FAILED!"));

			return (ok?"OK":"ERR: " + cli.getReplyString());
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	// NETT-FTPRetrieveFile|remote path|local path|replace? flag (bool)
	public String jcFTPRetrieveFile(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()<2) { // need at least two parameters.
			return "ERR: Invalid parameters. Requires: remote path | localPath | replace_flag";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String jc_remote = (String)v.elementAt(0),
					jc_local = (String)v.elementAt(1);

			// default replace to false
			boolean replace = false;

			// The replace flag is read only when exactly three parameters are given; it parses
			// like Boolean.valueOf, so only "true" in any case replaces an existing local file.
			if (v.size()==3) { // specified
				replace = (new Boolean((String)v.elementAt(2))).booleanValue();
			} else {
				debug(this,"Replace flag not specified for FTPRetrieveFile. Defaulting to FALSE");
			}

			debug(this,"Retrieving remote file " + jc_remote + " to local file " + jc_local + " replacing = " + replace);

			boolean ok = cli.retrieveFile(jc_remote, jc_local, replace);

			debug(this,"File download " + (ok?"SUCCEEDED":"FAILED!"));

			return ok?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPRetrieveFileData|remote filepath
	public String jcFTPRetrieveFileData(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Invalid parameters. Requires: remote path";
		}

		try {
			AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

			if ( cli==null )
				return NO_CLIENT_ERR;

			// Switches the session to ASCII mode before reading the file as text; the mode stays
			// ASCII for later transfers.
			if (cli.ascii())
				return cli.retrieveFileToString((String)v.elementAt(0));
			else
				return "ERR: Unable to enter ascii transfer mode: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPRemoveFile|remote filename or filepath
	public String jcFTPRemoveFile(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()==0) { // no parameters
			return "ERR: Invalid parameters. Requires remote file path or name";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String path = (String)v.elementAt(0),
					fullpath = path;

			// The full path is built only for the log message; deleteFile receives the path as
			// given, relative or absolute.
			if (! (path.startsWith("/"))) { // relative name - build the full path for the log message
				fullpath = cli.printWorkingDirectory() + "/" + path;
			}

			debug(this,"Deleting remote file " + fullpath);

			boolean success = cli.deleteFile(path);

			return success ? "OK" : "ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}

	}

	//	NETT-FTPRemoveDirectory|remote dir path|(opt) recursive(boolean, dflt=F)
	public String jcFTPRemoveDirectory(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()<1) { // need at least one parameter
			return "ERR: Invalid parameters. Please specify remote path to directory";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String dirname = (String)v.elementAt(0);
			boolean recursive = false;

			// Recursion is off unless the second parameter is "true" in any case.
			if (v.size()>1) {
				recursive = (new Boolean((String)v.elementAt(1))).booleanValue();
			}

			boolean ok = false;

			if (recursive) {
				debug(this,"Recursively removing directory tree rooted at " + dirname);
			} else {
				debug(this,"Removing directory located at " + dirname);
			}

			// The recursive flag is passed through to the client's rmdir.
			ok = cli.rmdir(dirname, recursive);

			debug(this,"Directory removal " + (ok?"SUCCEEDED":"FAILED!"));

			return ok ? "OK" : "ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPChangeToParentDirectory
	public String jcFTPChangeToParentDirectory(String s) {
		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			return (cli.changeToParentDirectory())?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}


	//	NETT-FTPChangeDirectory|path
	public String jcFTPChangeDirectory(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Invalid parameters. new directory name or path required.";
		}
		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String path = (String)v.elementAt(0);

			debug(this,"changing to directory at " + path);

			boolean ok = cli.changeWorkingDirectory(path);

			return (ok)?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPMakeDirectory|new name
	public String jcFTPMakeDirectory(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Invalid parameters.";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String dirname = (String)v.elementAt(0);

			// A relative name asks the server for its working directory, which needs a live
			// connection.
			if (! (dirname.startsWith("/"))) {
				dirname = cli.printWorkingDirectory() + "/" + dirname;
			}

			debug(this,"Creating new directory at " + dirname);

			boolean ok = cli.makeDirectory((String)v.elementAt(0));

			debug(this,"Directory creation " + (ok?"SUCCEEDED":"FAILED!"));

			return (ok)?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPBinary
	public String jcFTPBinary(String s) {

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			debug(this,"Setting BINARY transfer mode");
			// The transfer type persists on the session for later transfers until FTPAscii or
			// another call changes it.
			return cli.binary()?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPAscii
	public String jcFTPAscii(String s) {

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			debug(this,"Setting ASCII transfer mode");
			// ASCII mode also stays in effect for later transfers; FTPRetrieveFileData sets it
			// too.
			return cli.ascii()?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

    // NETT-FTPUseActiveTransferMode
    public String jcFTPUseActiveTransferMode(String s) {

        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
            debug(this,"Switching to Active transfer mode");
            // Only the client's mode setting changes here; no listing or transfer happens.
            cli.enterActiveMode();
            return "OK";
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

    // NETT-FTPUsePassiveTransferMode
    public String jcFTPUsePassiveTransferMode(String s) {

        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
            debug(this,"Switching to Passive transfer mode");
            cli.enterPassiveMode();
            return "OK";
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

    // NETT-FTPGetTransferMode
    public String jcFTPGetTransferMode(String s) {

        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
            // Returns the client's mode text directly, without an "OK" prefix.
            String type = cli.getConnectionMode();
			debug(this,"Current Transfer mode = " + type);
            return type;
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

    // NETT-FTPIsConnected
    public String jcFTPIsConnected(String s) {

        // Without a stored client this returns NO_CLIENT_ERR rather than "NO".
        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
			boolean isConnected = cli.isConnected();
			debug(this,"Checking FTP Server connection: " + (isConnected?"YES":"NO"));

            return isConnected?"YES":"NO";
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

	//	NETT-FTPPrintWorkingDirectory
	public String jcFTPPrintWorkingDirectory(String s) {

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			return cli.printWorkingDirectory();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

    // NETT-FTPGetLastServerMessage
    public String jcFTPGetLastServerMessage(String s) {

        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
            return cli.getReplyString();
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

    // NETT-FTPLastReplyWasPositive
    public String jcFTPLastReplyWasPositive(String s) {

        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
            // Reports on the last reply received; it does not contact the server.
            return cli.isPositiveReply()?"YES":"NO";
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

    // NETT-FTPGetLastReplyCode
    public String jcFTPGetLastReplyCode(String s) {

        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
            // The numeric reply code of the last command, such as 226 after a completed transfer.
            return String.valueOf(cli.getReplyCode());
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

    // NETT-FTPSendNoOp
    public String jcFTPSendNoOp(String s) {

        AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

        if ( cli==null )
            return NO_CLIENT_ERR;

        try {
			debug(this,"Sending NOOP to server");
            // A NOOP exchange gives a round-trip check of the connection.
            return cli.sendNoOp()?"OK":"ERR: " + cli.getReplyString();
        } catch (Exception e) {
            return "ERR: " + e.getMessage();
        }
    }

    // NETT-FTPKeepConnectionOpen - not implemented
    public String jcFTPKeepConnectionOpen(String s) {
		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);

		if (cli==null)
			return NO_CLIENT_ERR;

		return "ERR: UNIMPLEMENTED";
	}

	//	NETT-FTPRenameFile|oldname|newname
	public String jcFTPRenameFile(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		// Exactly two parameters are required: old name then new name.
		if (v.size()!=2) {
			return "ERR: Invalid parameters. Requires: old name | new name";
		}
		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String oldname = (String)v.elementAt(0);
			String newname = (String)v.elementAt(1);

			debug(this,"Renaming " + oldname + " to " + newname);

			boolean changed = cli.rename(oldname, newname);

			return (changed)?"OK":"ERR: " + cli.getReplyString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPListFiles|[path]
	public String jcFTPListFiles(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String rd = null;
			// With no parameter the path stays null and is passed as null to ls.
			if (v.size()>0) {
				rd = (String)v.elementAt(0);
			}

			// The listing is cached for FTPListingGetFileInfo; a null result resets the cache, so
			// later index lookups report that no listing exists.
			LastDirListing = cli.ls(rd);

			if (LastDirListing == null)
				return "OK: 0";

			// Format: count, then one name per line, each ending with "\r". Example: files a and b
			// give "OK: 2\ra\rb\r".
			return "OK: " + LastDirListing.length + "\r" + concatFTPFileListing(LastDirListing, false);
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPListFilesLongFormat|[path]
	public String jcFTPListFilesLongFormat(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			String rd = null;
			if (v.size()>0) {
				rd = (String)v.elementAt(0);
			}

			LastDirListing = cli.ls(rd);

			if (LastDirListing == null)
				return "OK: 0";

			// Same as FTPListFiles, except each entry uses FTPFile.toString, which in commons-net
			// gives the server's raw listing line.
			return "OK: " + LastDirListing.length + "\r" + concatFTPFileListing(LastDirListing, true);
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPIsDirectory|name or path
	public String jcFTPIsDirectory(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Missing filename or path";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			FTPFile finfo = cli.getFileInfo((String)v.elementAt(0));

			// A null info result covers both missing and unreadable entries.
			if (finfo == null)
				return "ERR: file/directory not found or not readable.";

			return finfo.isDirectory()?"YES":"NO";
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPFileSize|name or path
	public String jcFTPFileSize(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Missing filename or path";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			FTPFile finfo = cli.getFileInfo((String)v.elementAt(0));

			if (finfo == null)
				return "ERR: file/directory not found or not readable.";

			// Size as reported in the server listing for the entry.
			return String.valueOf(finfo.getSize());
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPIsSymbolicLink|name or path
	public String jcFTPIsSymbolicLink(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Missing filename or path";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			FTPFile finfo = cli.getFileInfo((String)v.elementAt(0));

			if (finfo == null)
				return "ERR: file/directory not found or not readable.";

			return finfo.isSymbolicLink()?"YES":"NO";
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPGetFileOwner|name or path
	public String jcFTPGetFileOwner(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Missing filename or path";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			FTPFile finfo = cli.getFileInfo((String)v.elementAt(0));

			if (finfo == null)
				return "ERR: file/directory not found or not readable.";

			// Owner and group come from the listing text, so their form depends on the server.
			return finfo.getUser();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	NETT-FTPGetFileGroup|name or path
	public String jcFTPGetFileGroup(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Missing filename or path";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			FTPFile finfo = cli.getFileInfo((String)v.elementAt(0));

			if (finfo == null)
				return "ERR: file/directory not found or not readable.";

			return finfo.getGroup();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//	Unused; currently only reports whether the path is a symbolic link.
	private String jcFTPSetPermission(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		if (v.size()!=1) {
			return "ERR: Missing filename or path";
		}

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			FTPFile finfo = cli.getFileInfo((String)v.elementAt(0));

			if (finfo == null)
				return "ERR: file/directory not found or not readable.";

			return finfo.isSymbolicLink()?"YES":"NO";
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	//  Returns the entry of the last cached listing at a 1-based index.
	//  NETT-FTPListingGetFileInfo|index
	public String jcFTPListingGetFileInfo(String s) {
		Vector v = parseParameters(s, LOCAL_DELIMITER, true);

		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if ( cli==null )
			return NO_CLIENT_ERR;

		try {
			// The index refers to the last cached listing, not a fresh one; listing calls refresh
			// it.
			if (LastDirListing == null || LastDirListing.length == 0) {
				return "ERR: No cached directory or file listing.";
			}

			// A missing or non-numeric index throws, and the catch turns it into an ERR reply.
			int idx = Integer.parseInt((String)v.elementAt(0));

			// Example: "3" selects LastDirListing[2]. An index of 0 or less gives a negative
			// position, and the array access throws, which becomes an ERR reply.
			idx--; // convert to 0-based index

			if (idx >= LastDirListing.length)
				return "ERR: Index out of range";

			return LastDirListing[idx].toString();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	// concatenates a directory listing, one entry per line
	private String concatFTPFileListing(FTPFile[] files, boolean longResponse) {
		StringBuffer buf = new StringBuffer();

		if (longResponse) {
			for (int i=0; i<files.length;i++) {
				// Long form uses each entry's full text; short form uses only the name. Each
				// entry, including the last, ends with "\r".
				buf.append(files[i].toString() + "\r");
			}
		} else {
			for (int i = 0; i < files.length; i++) {
				buf.append(files[i].getName() + "\r");
			}
		}

		return buf.toString();
	}

	/**
	*	Given a hostname or IP address, this method will return the resolved address.
	*	NETT-LookupAddress|host.domain or IP address
	* */
	public String jcLookupAddress(String s) {
		try {
			// With no parameters elementAt(0) throws, and the catch returns the error message.
			String host = (String)(super.parseParameters(s, LOCAL_DELIMITER, true).elementAt(0));

			if (host == null)
				return "ERR: Missing hostname or IP address parameter";

			InetAddress addr = InetAddress.getByName(host);

			// if we were doing an address lookup, return the hostname.
			// otherwise, return the address of the name
			return isIPAddress(host)? addr.getHostName() : addr.getHostAddress();
		} catch (Exception e) {
			return "ERR: " + e.getMessage();
		}
	}

	private boolean isIPAddress(String address) {
		char[] chars = address.toCharArray();
		int dotCount = 0;

		try {
			for (int i=0;i<chars.length;i++) {
				if (chars[i] == '.')
					dotCount++;
				else // throws NumberFormatException for non-digits
					Integer.parseInt(String.valueOf(chars[i]));
			}

			debug(this, "Examining " + address + "; dot count = " + dotCount);

			return (dotCount==3);

		} catch (NumberFormatException e) {
			return false;
		}
	}


	// PRIVATE HELPER METHODS


	// converts LF line ends to CR
	private String fixLineEnds(String inputFrom) {
		// The bytes use the platform default charset. Each LF becomes CR, so "a\r\nb" becomes
		// "a\r\rb".
		byte[] bytes = inputFrom.getBytes();
		for (int i=0;i<bytes.length;i++) {
			if (bytes[i] == 10)
				bytes[i] = 13;
		}
		return new String(bytes);
    }
	//
	// Buffer Functions - dispatch used by top-level call.
	//
	private String jcBuffersDispatch(String s, Vector params) {
		// Successful New and Append calls return ""; an unmatched name also returns "" without
		// doing anything.
		String retval = "";

		if (s.equalsIgnoreCase(this.NEWBUFFER)) { // NEW BUFFER
			if (params.size() < 1)
				return "ERR: Missing buffer name in NETT-NewBuffer call.";

			String bName = (String)params.elementAt(0);

			// Creates the buffer under the given name; an optional second parameter becomes its
			// first contents.
			FMBuffer b = fBuffers.newBuffer("",bName);

			if (params.size() > 1) { // initial buffer contents
				b.appendBuffer((String)params.elementAt(1));
			}
		} else if (s.equalsIgnoreCase(this.APPENDBUFFER)) {	// APPEND BUFFER
			if (params.size() < 2)
				return "ERR: Missing buffer name or text in NETT-AppendBuffer call.";

			FMBuffer b = fBuffers.getBuffer((String)params.elementAt(0));
			// Appending needs an existing buffer; a missing name returns an error instead of
			// creating one.
			if (b == null)
				return "ERR: No buffer named " + params.elementAt(0);

			b.appendBuffer((String)params.elementAt(1));
		} else if (s.equalsIgnoreCase(this.GETBUFFER)) {		// GET BUFFER
			if (params.size() < 1)
				return "ERR: Missing buffer name in NETT-GetBuffer call.";

			FMBuffer b = fBuffers.getBuffer((String)params.elementAt(0));
			if (b == null)
				return "ERR: No buffer named " + params.elementAt(0);

			retval = b.toString();
		} else if (s.equalsIgnoreCase(this.LISTBUFFERS)) {		// LIST BUFFERS
			Enumeration e = fBuffers.bufferNames();
			while (e.hasMoreElements()) {
				// Each buffer name is followed by "\r", so an empty manager yields "".
				retval += e.nextElement() + "\r";
			}
		}

		return retval;
	}

	/**
	 * Each wrapper parses its parameters and passes its fixed function name, so the dispatch
	 * chooses the branch by name.
	 */
	public String jcNewBuffer(String s) { return jcBuffersDispatch(NEWBUFFER, parseParameters(s, LOCAL_DELIMITER, true)); }
	public String jcAppendBuffer(String s) { return jcBuffersDispatch(APPENDBUFFER, parseParameters(s, LOCAL_DELIMITER, true)); }
	public String jcGetBuffer(String s) { return jcBuffersDispatch(GETBUFFER, parseParameters(s, LOCAL_DELIMITER, true)); }
	public String jcListBuffers(String s) { return jcBuffersDispatch(LISTBUFFERS, parseParameters(s, LOCAL_DELIMITER, true)); }
	//
	// GENERAL METHODS
	//
	public String jcLongVersion(String s) { // NETT-LongVersion
        return pluginTitle + " v" + pluginVersion;
    }

    public String jcShortVersion(String var) { // NETT-ShortVersion
        return pluginVersion;
    }
	//
	// INTERFACE METHODS
	//
	public String getPluginURL() {
		return pluginURL;
	}

	public void unload() {
		// Unloading closes the shared FTP session through doShutdown.
		doShutdown();
	}

	// disconnects the default FTP session
	public void doShutdown() {
		// Only the default FTP session is closed; the client remains in FTPClients, and errors
		// while disconnecting are ignored so shutdown always completes.
		AcmeFTPClient cli = getFtpClient(DEFAULT_FTP_CLIENT_ID, false);
		if (cli==null)
			return;
		try {
			cli.disconnect();
		} catch (Exception e) {
		}
	}

	public String toString() {
		// Same text as LongVersion, built from the title and version constants.
		return pluginTitle + " v" + pluginVersion;
	}
}
