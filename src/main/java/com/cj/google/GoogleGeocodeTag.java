/*
 * Geocodes an address when the tag ends and publishes status, latitude and longitude as page
 * attributes. Setters collect the key, address and optional proxy. doEndTag sends one GET through
 * GetPost under an application-wide lock with a 2-second pause, parses the comma-separated reply,
 * then clears the settings. Body content is discarded.
 */
package com.cj.google;

import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class GoogleGeocodeTag extends BodyTagSupport {
	PageContext			pageContext;
	private String			proxyHost	= null;
	private String			proxyPort	= null;
	private String			address	= null;
	private String			key = null;

	/**
	 * Name of the application-scope attribute whose String value is the shared lock object for all
	 * requests.
	 */
	private final static String	MUTEX		= "GoogleGeocodeMutex";
	// connect and read timeout in ms, so a stalled server cannot hold the lock forever
	private final static int	TIMEOUT		= 10000;

	public GoogleGeocodeTag() {
		super();
	}

	public void setKey(String s) {
		this.key = s;
	}

	public String getKey() {
		return this.key;
	}

	public void setAddress(String s) {
		this.address = s;
	}

	public String getAddress() {
		return this.address;
	}

	public void setProxyHost(String s) {
		this.proxyHost = s;
	}

	public String getProxyHost() {
		return this.proxyHost;
	}

	public void setProxyPort(String s) {
		this.proxyPort = s;
	}

	public String getProxyPort() {
		return this.proxyPort;
	}

	/**
	* Set the current page context. This method is called
	* before the tag handler methods specific to the tag's
	* life cycle are called.
	* @param pageContext
	*/
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	public int doAfterBody() {
		BodyContent body = getBodyContent();
		if (body != null) {
			body.clearBody();
		}
		return (SKIP_BODY);
	}

	public int doEndTag() throws JspException {
		GetPost gp = new GetPost(proxyHost, proxyPort);
		String csvRequestURL = "http://maps.google.com/maps/geo?q=" + encode(address) + "&key=" + key + "&output=csv";

		// application-wide lock so that requests are spaced out
		String mutex = (String) pageContext.getAttribute(MUTEX, PageContext.APPLICATION_SCOPE);
		// The first request in the application stores the lock, and later ones read the same
		// String instance back, so all of them synchronize on one object.
		if (mutex == null) {
			pageContext.setAttribute(MUTEX, "mutex", PageContext.APPLICATION_SCOPE);
			mutex = (String) pageContext.getAttribute(MUTEX, PageContext.APPLICATION_SCOPE);
		}
		String response = null;
		// Holding the lock across the 2-second sleep and the request makes requests from all pages
		// run one at a time, at least two seconds apart.
		synchronized (mutex) {
			delay(2000);
			response = gp.doAction("GET", csvRequestURL, null, null, null, TIMEOUT);
		}

		if (response == null)
			response = "";

		String token = null;
		int status = 500;
		double latitude = 0.0;
		double longitude = 0.0;
		// A reply such as "200,8,51.5,-0.12" gives status 200, latitude 51.5 and longitude -0.12.
		// A missing or unparsable field keeps its default of 500 or 0.0, so an error text from
		// GetPost yields status 500.
		StringTokenizer st = new StringTokenizer(response, ",");
		if (st.hasMoreTokens() == true) {
			token = st.nextToken();
			try {
				status = Integer.parseInt(token);
			} catch (Exception e) {
			}
		}
		if (st.hasMoreTokens() == true) {
			token = st.nextToken();
			//	    	the second field is not used
		}
		if (st.hasMoreTokens() == true) {
			token = st.nextToken();
			try {
				latitude = Double.parseDouble(token);
			} catch (Exception e) {
			}
		}
		if (st.hasMoreTokens() == true) {
			token = st.nextToken();
			try {
				longitude = Double.parseDouble(token);
			} catch (Exception e) {
			}
		}

		pageContext.setAttribute("status", new Integer(status));
		pageContext.setAttribute("latitude", new Double(latitude));
		pageContext.setAttribute("longitude", new Double(longitude));

		// Clears the settings so the next use of this handler starts without values from this one.
		dropData();

		return EVAL_PAGE;
	}

	public void release() {
		dropData();
	}

	private void dropData() {
		key = null;
		address = null;
		proxyHost = null;
		proxyPort = null;
	}

	private void delay(int ms) {
		try {
			Thread.currentThread().sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * URL-encodes the given string
	 * @param s
	 * @return String
	 */
	private String encode(String s) {
		String encoded = null;
	
		try {
			// UTF-8 first, the platform default encoding as fallback
			encoded = URLEncoder.encode(s, "UTF-8");
		} catch (Exception err) {
			encoded = URLEncoder.encode(s);
		}
		return encoded;
	}

}
