/*
 * Holds a time-stamp server URL with an optional description, which is filled in from
 * TsaAddressRegistry when none is given. toString writes the "(description) url" form and
 * fromUrlWithDescription parses it back, so the two round-trip for descriptions without
 * parentheses. Equality and hashing use the stored url and description exactly as given.
 */
package pl.pelritec.pcja.gui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TsaAddress {
	private String url;
    private String description;
    
    public TsaAddress(String url) {
		this(url, null);
	}

	/**
	 * A null description triggers a registry lookup, which stays null for unknown URLs, while an
	 * empty description is kept. The lookup trims the url, so a null url with no description
	 * throws NullPointerException.
	 */
	public TsaAddress(String url, String description) {
		this.url = url;
		this.description = description;
    	if (this.description == null) {
			resolveDescription();    		
		}
    }
    
    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Only this getter trims; equals, hashCode and toString use the stored value, so a URL with a
	 * trailing space does not equal the same URL without it.
	 */
	public String getUrl() {
		return url.trim();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	// A blank description is left out; with description Q and url U the result is "(Q) U".
    	if (StringUtils.isNotBlank(description)) {
			sb.append("(").append(description).append(") ");
		}
		sb.append(url);
		return sb.toString();
    }
    
	private void resolveDescription() {
		description = TsaAddressRegistry.getSourceDescription(url);
	}

	/**
	 * Null or empty input yields an empty array. Each element is described from the registry, so a
	 * null element throws when the registry trims it.
	 */
	public static TsaAddress[] fromAddresses(String... addresses) {
		if (addresses == null || addresses.length <= 0)
			return new TsaAddress[0];
		
		TsaAddress[] result = new TsaAddress[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			String currentUrl = addresses[i];
			result[i] = new TsaAddress(currentUrl, TsaAddressRegistry.getSourceDescription(currentUrl));
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TsaAddress other = (TsaAddress) obj;
		if ((this.url == null) ? (other.url != null) : !this.url.equals(other.url)) {
			return false;
		}
		if ((this.description == null) ? (other.description != null) : !this.description.equals(other.description)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 89 * hash + (this.url != null ? this.url.hashCode() : 0);
		hash = 89 * hash + (this.description != null ? this.description.hashCode() : 0);
		return hash;
	}

	public static TsaAddress fromUrlWithDescription(String urlWithDescription) throws MalformedURLException{
		// Group 1 is greedy up to the last "(" that still has a ")" after it, group 2 runs to the
		// last ")", and group 4 is the rest. For "(Q) U", desc is Q and group 4 is " U", whose
		// leading space the URL constructor skips, so the url is U. Any input with a "(" followed
		// later by a ")" takes this branch.
		String regex = "(.*\\()(.*)(\\))(.*)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(urlWithDescription);
		if (m.matches())
		{
			m.group();
			String desc = m.group(2);
			String urlStr = m.group(4);
			URL url = new URL(urlStr);
			return new TsaAddress(url.toString(), desc);
		} else {
			// Without parentheses the whole string must parse as a URL, or MalformedURLException
			// reaches the caller; the null description then makes the constructor consult the
			// registry.
			URL url = new URL(urlWithDescription);
			return new TsaAddress(url.toString(), null);
		}
	}
}
