/*
 * Builds and splits URI strings through the iaik URI class. completeURI rebuilds a URI from its
 * parts and percent-encodes the path with escape. The four getters reparse a java.net.URI and
 * return either its last path segment or its authority plus path, in raw or unescaped form, and
 * return "" when parsing fails.
 */
package pl.pelritec.procertum.util.internet;

import iaik.xml.crypto.utils.URI;

import java.io.UnsupportedEncodingException;

public class URIUtils
{

    /**
     * Bytes whose character is in this set are copied unchanged by escape. '%' is absent, so an
     * existing escape such as "%20" would be encoded again as "%2520".
     */
    protected static final String PATH_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/:@&=$,";

    private static String escape(String s, String charset)
    {
        StringBuffer buf = new StringBuffer();
        try
        {
            byte[] bytes = s.getBytes("UTF8");
            for (int j = 0; j < bytes.length; j++)
            {
                // Masking maps the signed byte to 0..255. Every byte of 128 or above, which covers
                // each byte of a multi-byte UTF-8 sequence, is escaped, so "ą" becomes "%c4%85"
                // and a space becomes "%20". The hex digits are lowercase, and the zero pad keeps
                // two of them.
                int c = bytes[j] & 0xff;
                if (c < 128 && charset.indexOf((char) c) != -1)
                {
                    buf.append((char) c);
                } else
                {
                    buf.append('%');
                    if (c < 0x10)
                    {
                        buf.append('0');
                    }
                    buf.append(Integer.toHexString(c));
                }
            }
        } catch (UnsupportedEncodingException e)
        {
            // UTF8 is always available
        }
        return buf.toString();
    }
    
	public static String completeURI(String scheme, String authority, String path, String query, String reference)

    {
        URI obj = new URI(scheme, authority, path, query, reference);
        
        String result = "";
        if(null != obj.getScheme())
        {
            result += obj.getScheme() + "://";
        }
        if (null != obj.getAuthority())
        {
            result += obj.getAuthority();
        }
        if( null != obj.getPath())
        {
            // The path goes through getPathUnescaped before escape, so percent signs are not
            // doubled by this step.
            result += escape(obj.getPathUnescaped(), PATH_CHARS);
        }
        if( null != obj.getQuery())
        {
            result += "?" + obj.getQuery();
        }
        // The fragment is the reference argument as given, not a value read back from the parsed
        // URI, and it is appended without escaping.
        if( null != reference)
        {
            result += "#" + reference;
        }
         
        return result;

    }
	
	public static String getFileName(java.net.URI u)
    {
        URI uri = null;
        try {
            uri = new URI(u.toASCIIString());
        }
        catch (Exception e)
        {
			return "";
        }
    	String path = uri.getPathUnescaped();
    	// Only the text after the last '/' is kept, so a path ending in '/' yields "".
    	int index = path.lastIndexOf("/");
    	
		if (-1 != index) {
			return path.substring(index+1);
		}
		
		return path;
    }
	
	public static String getRawFileName(java.net.URI u)
	{
		URI uri = null;
        try {
            uri = new URI(u.toASCIIString());
        }
        catch (Exception e)
        {
			return "";
        }
    	String path = uri.getPath();
    	int index = path.lastIndexOf("/");
    	
		if (-1 != index) {
			return path.substring(index+1);
		}
		
		return path;
	}
	
	public static String getFullPath(java.net.URI u)
	{
		URI uri = null;
        try {
            uri = new URI(u.toASCIIString());
        }
        catch (Exception e)
        {
			return "";
        }
    	String path = "";

    	String authority = uri.getAuthorityUnescaped();
    	if(null!=authority)
    	{
    		path += authority;
    	}
    	
    	String p = uri.getPathUnescaped();
    	if(null!=p)
    	{
    		path += p;
    	}

    	return path;
	}
	
	public static String getRawFullPath(java.net.URI u)
	{
		URI uri = null;
        try {
            uri = new URI(u.toASCIIString());
        }
        catch (Exception e)
        {
			return "";
        }
    	String path = "";
    	
    	String authority = uri.getAuthority();
    	if(null!=authority)
    	{
    		path += authority;
    	}
    	
    	String p = uri.getPath();
    	if(null!=p)
    	{
    		path += p;
    	}

    	return path;
	}
}
