package com.cj.google;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Fetches a URL by GET or POST and returns the body as a String. Network and I/O failures never
 * throw; they come back as "Could not ..." message strings, so callers cannot tell them from a
 * real body by type. When localPath is set, the response bytes are also saved to a file.
 */
public class GetPost {

	private String NEWLINE = System.getProperty("line.separator");

	private String	proxyHost	= null;
	private String	proxyPort	= null;

	private String	localPath	= null;

	public GetPost(String host, String port) {
		this.proxyHost = host;
		this.proxyPort = port;
	}

	public void setLocalPath(String path) {
		this.localPath = path;
	}

	public String getLocalPath() {
		return this.localPath;
	}

	/**
	 * 
	 * Access a URL to return a String
	 * 
	 * @param method
	 *            "get" (case insensitive) does a GET, anything else a POST
	 * @param requrl
	 *            the URL to access
	 * @param params
	 *            used only for posting (can be null)
	 * @param headers -
	 *            added to the connection
	 * @param postDataString
	 *            use for posting (can be null or empty if using params)
	 * @param timeOut
	 *            connect and read timeout in ms for this request; values of 0 or less leave the
	 *            current timeouts unchanged
	 */
	public String doAction(String method, String requrl, Hashtable params, Hashtable headers, String postDataString,
			int timeOut) {
		// These are JVM-wide system properties in milliseconds, read by the JDK only when its HTTP
		// client is first loaded, so the timeout is also set on the connection itself. A timeOut of
		// 0 or less keeps whatever an earlier call set.
		if (timeOut > 0) {
			Properties p = System.getProperties();
			p.put("sun.net.client.defaultConnectTimeout", timeOut + "");
			p.put("sun.net.client.defaultReadTimeout", timeOut + "");
			System.setProperties(p);
		}

		Properties p = System.getProperties();
		// Proxy settings are also process-wide, and the last call wins for all threads. Both host
		// and port must be non-null to turn the proxy on.
		if (proxyHost != null && proxyPort != null) {
			p.put("proxySet", "true");
			p.put("proxyHost", proxyHost);
			p.put("proxyPort", proxyPort);
		} else {
			p.put("proxySet", "false");
		}
		System.setProperties(p);

		String returnString = null;
		// A null method throws NullPointerException. Any value other than "get" in any case is
		// sent as a POST.
		if ("GET".equals(method.toUpperCase()) == true) {
			returnString = doGet(requrl, headers, timeOut);
		} else {
			returnString = doPost(requrl, params, headers, postDataString, timeOut);
		}
		
		return returnString;
	}

	private String doPost(String requrl, Hashtable params, Hashtable headers, String postDataString,
			int timeOut) {
		URL url = null;
		URLConnection conn = null;
		OutputStream outStream = null;
		BufferedInputStream in = null;
		BufferedOutputStream fos = null;
		File toFile = null;

		String returnString = "";
		StringBuffer buffer = new StringBuffer("");
		boolean isText = true;

		// build the data to post
		if (params != null) {
			String key = null;
			Enumeration keys = params.keys();
			while (keys.hasMoreElements()) {
				if (returnString.length() > 0) {
					returnString = returnString + "&";
				}
				key = (String) keys.nextElement();
				returnString += key + "=";
				returnString += URLEncoder.encode((String) params.get(key));
			}
		}
		// With null or empty params, the raw postDataString is sent. If that is also null, the
		// write below fails and the "Could not post data" message is returned.
		if (returnString.length() == 0) {
			returnString = postDataString;
		}

		// connect to the requrl
		try {
			url = new URL(requrl);
			conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			if (timeOut > 0) {
				conn.setConnectTimeout(timeOut);
				conn.setReadTimeout(timeOut);
			}
			// Caller headers are set after this default, so a header with the same key replaces
			// it.
			conn.setRequestProperty("content-type", "text/xml;charset=UTF-8");
			if (headers != null) {
				String key = null;
				Enumeration keys = headers.keys();
				while (keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					conn.setRequestProperty(key, (String) headers.get(key));
				}
			}

			outStream = conn.getOutputStream();
			outStream.write(returnString.getBytes("UTF-8"));
			outStream.close();
		} catch (Exception err) {
			returnString = "Could not post data to " + requrl;
			return (returnString);
		}

		// From here the result is built in buffer; returnString only carries error messages.
		returnString = "";

		try {
			//		    check if text response
			String ct = conn.getContentType();
			// A missing content type is treated as text.
			if (ct == null)
				isText = true;
			else
				isText = (ct.startsWith("text") ? true : false);

			// Non-text without a save path returns the marker without reading the body.
			if (isText == false && localPath == null)
				return "non-text data";

			if (isText == false) {
				buffer.append("non-text data");
			}
			try {
				in = new BufferedInputStream(conn.getInputStream());

				if (localPath != null) {
					toFile = getFile(requrl, ct, localPath);
					fos = new BufferedOutputStream(new FileOutputStream(toFile));
				}

				int b = 0;
				// Each byte becomes one char here; the text is decoded as UTF-8 on return. Text
				// responses are both returned and saved when localPath is set.
				while ((b = in.read()) >= 0) {
					//		        do only if text response
					if (isText == true)
						buffer.append((char) b);
					//		        do only if destination was given
					if (localPath != null)
						fos.write((byte) b);
				}
			} catch (Exception err) {
				close(in);
				close(fos);
				returnString = "Could not read/save response from " + requrl;
				return (returnString);
			}
			if (in != null) {
				in.close();
			}
			if (fos != null) {
				fos.flush();
				fos.close();
			}

		} catch (Exception err) {
			close(fos);
			returnString = "Could not read response from " + requrl;
			return (returnString);
		}

		return (new String(buffer.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
	}

	/**
	 * openConnection does not contact the server, so this catch covers URL parsing and setup.
	 * Network failures surface in the read block below.
	 */
	private String doGet(String requrl, Hashtable headers, int timeOut) {
		URL url = null;
		URLConnection conn = null;
		BufferedInputStream in = null;
		BufferedOutputStream fos = null;
		File toFile = null;

		String returnString = "";
		StringBuffer buffer = new StringBuffer("");
		boolean isText = true;

		try {
			url = new URL(requrl);
			conn = url.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			if (timeOut > 0) {
				conn.setConnectTimeout(timeOut);
				conn.setReadTimeout(timeOut);
			}
			if (headers != null) {
				String key = null;
				Enumeration keys = headers.keys();
				while (keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					conn.setRequestProperty(key, (String) headers.get(key));
				}
			}
		} catch (Exception err) {
			returnString = "Could not connect to " + requrl;
			return (returnString);
		}

		returnString = "";

		try {
			//		    check if text response
			String ct = conn.getContentType();
			if (ct == null)
				isText = true;
			else
				isText = (ct.startsWith("text") ? true : false);

			if (isText == false && localPath == null)
				return "non-text data";

			if (isText == false) {
				buffer.append("non-text data");
			}

			try {
				in = new BufferedInputStream(conn.getInputStream());

				if (localPath != null) {
					toFile = getFile(requrl, ct, localPath);
					fos = new BufferedOutputStream(new FileOutputStream(toFile));
				}

				int b = 0;
				while ((b = in.read()) >= 0) {
					//		        do only if text response
					if (isText == true)
						buffer.append((char) b);
					//		        do only if destination was given
					if (localPath != null)
						fos.write((byte) b);
				}
			} catch (Exception err) {
				close(in);
				close(fos);
				returnString = "Could not read/save response from " + requrl;
				return (returnString);
			}
			if (in != null) {
				in.close();
			}
			if (fos != null) {
				fos.flush();
				fos.close();
			}

		} catch (Exception err) {
			close(fos);
			returnString = "Could not read response from " + requrl;
			return (returnString);
		}

		return (new String(buffer.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
	}

	/**
	 * Closes the given stream, if any, ignoring errors
	 * 
	 * @param c
	 */
	private void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Get the File to save the downloaded data
	 * 
	 * @param remoteURL
	 * @param contentType
	 * @param localPath
	 * @return File
	 */
	private File getFile(String remoteURL, String contentType, String localPath) {
		// If localPath is not a directory, it is used as the file name and overwritten on each
		// call.
		File f_localPath = new File(localPath);

		// if the given local file is a directory then
		// create the new file name as per remoteURL
		if (f_localPath.isDirectory() == true) {
			String fname = remoteURL;
			// remove directory info from the remoteURL
			int ix = fname.lastIndexOf("/");
			if (ix > 0 && ix != fname.length() - 1)
				fname = fname.substring(ix + 1);
			// remove arguments from the filename
			ix = fname.indexOf("?");
			// The query is stripped before the dot test, so a dot inside the query cannot suppress
			// the extension. For example, ".../img?x=a.b" with "image/png" gives "img.png".
			if (ix > 0)
				fname = fname.substring(0, ix);

			// add contentType as extension if there is no extension in filename
			if (fname.indexOf(".") < 0 && contentType != null) {
				ix = contentType.indexOf("/");
				if (ix > 0 && ix != contentType.length() - 1) {
					fname += "." + contentType.substring(ix + 1);
				}
			}
			//		    append the filename to the localPath
			String fileSeparator = System.getProperty("file.separator");
			// The separator is appended only when missing, so the path never gets a doubled
			// separator.
			if (localPath.endsWith(fileSeparator) == true || localPath.endsWith("/") == true)
				;
			else { // in case a localPath is given as a filename or ends with some other character
				localPath += fileSeparator;
			} //re-create the f_localPath object to include filename
			f_localPath = new File(localPath + fname);
		}
		return f_localPath;
	}

}
