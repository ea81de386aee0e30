package pl.pelritec.procertum.util.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Zestaw metod ułatwiających wymianę danych z serwerami
 * za pośrednictwem protokołu HTTP.
 * </p>
 */
public class HttpTransport {

	private static final Logger LOG = LoggerFactory.getLogger(HttpTransport.class);
	
	/*
	 * Klasa narzędziowa, bez instancji.
	 */
	@SuppressWarnings("unused")
	private HttpTransport() {
	}
	
	/**
	 * Metoda ta wysyła żądanie HTTP metodą POST na docelowy
	 * serwer. Zwraca odpowiedź (zawartość ciała) z serwera.
	 * @param request Tablica bajtów zawierająca żądanie.
	 * @param url URL serwera (np. http://adres itd)
	 * @param requestContentType Treść nagłówka <b>Content-type</b>. Jeśli pusta,
	 * nagłówek nie jest ustawiany.
	 * @return Tablica bajtów zwrócona przez serwer
	 * @throws UnknownHostException
	 * @throws IOException 
	 */
	public static byte[] doPOST (byte[] request, URL url, String requestContentType) 
		throws UnknownHostException, IOException {
		
		// Null is rejected before wrapping, so the caller gets an IllegalArgumentException named
		// after the argument and not an error from the stream constructor.
		if (null == request)
			throw new IllegalArgumentException("request");
		return doPOST(new ByteArrayInputStream(request), url, requestContentType);
	}

	/**
	 * Metoda ta wysyła żądanie HTTP metodą POST na docelowy
	 * serwer. Zwraca odpowiedź (zawartość ciała) z serwera.
	 * @param is Dane do zapisania w ciele żądania, parametr nie może
	 * być pusty (<b>null</b>).
	 * @param url URL serwera (np. http://adres itd), parametr nie może
	 * być pusty (<b>null</b>).
	 * @param requestContentType Treść nagłówka <b>Content-type</b>. Jeśli pusta,
	 * nagłówek nie jest ustawiany.
	 * @return Odpowiedź (ciało odpowiedzi) z serwera.
	 * @throws UnknownHostException
	 * @throws IOException 
	 */
	public static byte[] doPOST (InputStream is, URL url, String requestContentType) 
		throws UnknownHostException, IOException {
		
		// Defaults to reading the response body, so on success this overload returns an array, not
		// null.
		return doPOST(is, url, requestContentType, true);
	}
	
	/**
	 * Metoda ta wysyła żądanie HTTP metodą POST na docelowy
	 * serwer. Zwraca odpowiedź (zawartość ciała) z serwera.
	 * @param is Dane do zapisania w ciele żądania, parametr nie może
	 * być pusty (<b>null</b>).
	 * @param url URL serwera (np. http://adres itd), parametr nie może
	 * być pusty (<b>null</b>).
	 * @param requestContentType Treść nagłówka <b>Content-type</b>. Jeśli pusta,
	 * nagłówek nie jest ustawiany.
	 * @param doInput Czy po wysłaniu żądania pobrać odpowiedź z serwera.
	 * @return Odpowiedź (ciało odpowiedzi) z serwera. Jeśli <b>doInput</b>
	 * ma wartość <b>false</b>, metoda ta zwróci wartość <b>null</b>.
	 * @throws UnknownHostException
	 * @throws IOException 
	 */
	public static byte[] doPOST (InputStream is, URL url, String requestContentType,
			boolean doInput) 
		throws UnknownHostException, IOException {
		
		// With no verifier, an HTTPS connection keeps the verifier it was opened with.
		return doPOST(is, url, requestContentType, doInput, null);
	}
	
	/**
	 * Metoda ta wysyła żądanie HTTP metodą POST na docelowy
	 * serwer. Zwraca odpowiedź (zawartość ciała) z serwera.
	 * @param is Dane do zapisania w ciele żądania, parametr nie może
	 * być pusty (<b>null</b>).
	 * @param url URL serwera (np. https://adres itd), parametr nie może
	 * być pusty (<b>null</b>).
	 * @param requestContentType Treść nagłówka <b>Content-type</b>. Jeśli pusta,
	 * nagłówek nie jest ustawiany.
	 * @param doInput Czy po wysłaniu żądania pobrać odpowiedź z serwera.
	 * @param hv hostname verifier (jeśli połączenie jest typu https).
	 * @return Odpowiedź (ciało odpowiedzi) z serwera. Jeśli <b>doInput</b>
	 * ma wartość <b>false</b>, metoda ta zwróci wartość <b>null</b>.
	 * @throws UnknownHostException
	 * @throws IOException 
	 */
	public static byte[] doPOST (InputStream is, URL url, String requestContentType,
			boolean doInput, HostnameVerifier hv) 
		throws UnknownHostException, IOException {
		
		// Both checks run before any connection is opened, so a bad argument causes no network
		// traffic.
		if (null == is)
			throw new IllegalArgumentException("is");
		if (null == url)
			throw new IllegalArgumentException("url");
		
		// The cast only holds for http and https URLs; other schemes fail here with
		// ClassCastException.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// The verifier is set on this connection only; for plain http the hv argument is ignored.
		if (hv != null && conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			httpsConn.setHostnameVerifier(hv);
		}
		conn.setUseCaches(false);
		conn.setDoInput(true);
		// DoOutput must be true before getOutputStream is called, and it makes HttpURLConnection
		// send POST.
		conn.setDoOutput(true);
		// Null, empty and whitespace-only values all leave the header unset.
		if (StringUtils.isNotBlank(requestContentType)) {
			conn.setRequestProperty("Content-type", requestContentType);
		}
		
		LOG.debug("Przesyłanie żądania do serwera " + url.toString());
		// The body must be fully written and the stream closed before getResponseCode, which waits
		// for the reply.
		BufferedOutputStream bos = new BufferedOutputStream(
				conn.getOutputStream());
		// The caller's stream is read to its end but is not closed here.
		IOUtils.copy(is, bos);
		bos.flush();
		bos.close();
		
		// Only the first digit is tested, so 400 to 599 fail, for example 404 gives "404", which
		// starts with "4"; 1xx to 3xx pass.
		int resp = conn.getResponseCode();
		if (	Integer.toString(resp).startsWith("4") ||
				Integer.toString(resp).startsWith("5")) {
			// The message carries the status text only, not the numeric code.
			throw new IOException(
					"Wystąpił błąd podczas wysyłania danych na serwer: " +
					conn.getResponseMessage());
		}
		// The request has already been sent; doInput only decides whether the body is read.
		if (doInput) {
			InputStream ris = conn.getInputStream();
			/*
			 * może być sytuacja gdy serwer nie zwróci żadnych danych.
			 */
			if (ris != null) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				LOG.debug("Odbieranie odpowiedzi od serwera");
				BufferedInputStream bis = new BufferedInputStream(
						conn.getInputStream());
				// The whole body is held in memory, so its size is bounded only by the heap.
				try {
					IOUtils.copy(bis, response);
				} finally {
					bis.close();
				}
				LOG.debug("Odpowiedź odebrana od serwera (" + conn.getContentType() +")");
				LOG.debug("Operacja zakończona");
				return response.toByteArray();
			} else {
				throw new IOException("Serwer nie zwrócił żadnych danych");
			}
		} else {
			LOG.debug("Operacja zakończona");
			return null;
		}
	}
	
	/**
	 * Metoda ta wysyła żądanie HTTP metodą POST na docelowy
	 * serwer. Zwraca odpowiedź (zawartość ciała) z serwera.
	 * Wysłane dane są skompresowane do formatu zip.
	 * @param streams Strumienie do zapisania w ciele żądania, parametr nie może
	 * być pusty (<b>null</b>). Strumienie podawane są osobno, jako tablica.
	 * @param names Nazwy wpisów w archiwum zip.
	 * @param url URL serwera (np. http://adres itd), parametr nie może
	 * być pusty (<b>null</b>).
	 * @param requestContentType Treść nagłówka <b>Content-type</b>. Jeśli pusta,
	 * nagłówek nie jest ustawiany.
	 * @return Odpowiedź (ciało odpowiedzi) z serwera.
	 * @throws IOException 
	 */
	public static byte[] doZipPOST (InputStream[] streams, String[] names, URL url, String requestContentType) 
		throws IOException {
		
		return doZipPOST(streams, names, url, requestContentType, true);
	}
	
	/**
	 * Metoda ta wysyła żądanie HTTP metodą POST na docelowy
	 * serwer. Zwraca odpowiedź (zawartość ciała) z serwera.
	 * Wysłane dane są skompresowane do formatu zip.
	 * @param streams Strumienie do zapisania w ciele żądania, parametr nie może
	 * być pusty (<b>null</b>). Strumienie podawane są osobno, jako tablica.
	 * @param names Nazwy wpisów w archiwum zip.
	 * @param url URL serwera (np. http://adres itd), parametr nie może
	 * być pusty (<b>null</b>).
	 * @param requestContentType Treść nagłówka <b>Content-type</b>. Jeśli pusta,
	 * nagłówek nie jest ustawiany.
	 * @param doInput Czy po wysłaniu żądania pobrać odpowiedź z serwera.
	 * @return Odpowiedź (ciało odpowiedzi) z serwera. Jeśli <b>doInput</b>
	 * ma wartość <b>false</b>, metoda ta zwróci wartość <b>null</b>.
	 * @throws IOException 
	 */
	public static byte[] doZipPOST (InputStream[] streams, String[] names, URL url, 
			String requestContentType, boolean doInput) 
		throws IOException {
		
		// Streams and names are paired by index, so both arrays must have the same length.
		if (null == streams)
			throw new IllegalArgumentException("streams can't be null");
		if (null == url)
			throw new IllegalArgumentException("url can't be null");
		if (streams.length != names.length)
			throw new IllegalArgumentException("lenght of streams and names must be equal");
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// Only null and empty skip the header; a whitespace-only value is still sent, unlike in
		// doPOST.
		if (null != requestContentType && requestContentType.equals("") == false)
			conn.setRequestProperty("Content-type", requestContentType);
		
		LOG.debug("Przesyłanie żądania do serwera " + url.toString());
		// The zip archive itself is the request body, written straight to the connection.
		ZipOutputStream zos = new ZipOutputStream(conn.getOutputStream());
		for (int i=0;i<streams.length;i++) {
			// Each name must be unique; ZipOutputStream throws ZipException on a duplicate entry
			// name.
			ZipEntry entry = new ZipEntry(names[i]);
			zos.putNextEntry(entry);
			// Each input stream is read to its end and left open.
			IOUtils.copy(streams[i], zos);
			zos.closeEntry();
		}
		zos.flush();
		// close writes the zip central directory; without it the archive sent is incomplete.
		zos.close();
		
		// Same first-digit rule as doPOST: 4xx and 5xx raise IOException.
		int resp = conn.getResponseCode();
		if (	Integer.toString(resp).startsWith("4") ||
				Integer.toString(resp).startsWith("5")) {
			throw new IOException(
					"Wystąpił błąd podczas wysyłania danych na serwer: " +
					conn.getResponseMessage());
		}
		if (doInput) {
			InputStream ris = conn.getInputStream();
			/*
			 * może być sytuacja gdy serwer nie zwróci żadnych danych.
			 */
			if (ris != null) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				LOG.debug("Odbieranie odpowiedzi od serwera");
				BufferedInputStream bis = new BufferedInputStream(
						conn.getInputStream());
				try {
					IOUtils.copy(bis, response);
				} finally {
					bis.close();
				}
				LOG.debug("Odpowiedź odebrana od serwera (" + conn.getContentType() +")");
				LOG.debug("Operacja zakończona");
				return response.toByteArray();
			} else {
				throw new IOException("Serwer nie zwrócił żadnych danych");
			}
		} else {
			LOG.debug("Operacja zakończona");
			return null;
		}
	}
	
	/**
	 * Metoda ta wysyła żądanie HTTP metodą GET na docelowy
	 * serwer, i zwraca odpowiedź (zawartość ciała) z serwera.
	 * @param url Adres zasobu.
	 * @return Odpowiedź (ciało odpowiedzi) z serwera.
	 * @throws UnknownHostException
	 * @throws IOException 
	 */
	public static byte[] doGET (URL url)
		throws UnknownHostException, IOException {
		
		if (null == url)
			throw new IllegalArgumentException("url");
		
		// Stays on URLConnection so any scheme works; the status is not checked here, though for
		// HTTP an error status makes getInputStream throw.
		URLConnection conn = url.openConnection();
		conn.setUseCaches(false);
		conn.setDoInput(true);
		// No body is sent, so an HTTP connection keeps its default GET method.
		conn.setDoOutput(false);
		
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		LOG.debug("Odbieranie odpowiedzi od serwera");
		BufferedInputStream bis = new BufferedInputStream(
				conn.getInputStream());
		try {
			IOUtils.copy(bis, response);
		} finally {
			bis.close();
		}
		LOG.debug("Odpowiedź odebrana od serwera (" + conn.getContentType() +")");
		return response.toByteArray();		
	}

    /**
     * Metoda ta wysyła żądanie HTTP metodą GET na docelowy serwer, i zwraca
     * odpowiedź (zawartość ciała) z serwera. W przypadku błędu połączenia
     * (nagłówek HTTP odpowiedzi typu <tt>4xx</tt> lub <tt>5xx</tt>), metoda
     * zwraca wyjątek.
     *
     * @param url
     *            Adres zasobu.
     * @return Odpowiedź (ciało odpowiedzi) z serwera.
     * @throws UnknownHostException
     * @throws IOException
     */
    public static byte[] doGETviaHttp(URL url) throws UnknownHostException, IOException {
        if (null == url)
            throw new IllegalArgumentException("url");

        // The cast limits this method to http and https URLs.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(false);

        LOG.debug("Status odpowiedzi serwera: " + conn.getResponseCode());
        // Any code of 400 or above fails, and the message includes both code and text.
        if (conn.getResponseCode() >= 400) {
            throw new IOException("Http connection error (code: " + conn.getResponseCode() + "; message: "
                    + conn.getResponseMessage() + ")");
        }


        ByteArrayOutputStream response = new ByteArrayOutputStream();
        LOG.debug("Odbieranie odpowiedzi od serwera");
        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
        try {
            IOUtils.copy(bis, response);
        } finally {
            bis.close();
        }
        LOG.debug("Odpowiedź odebrana od serwera (" + conn.getContentType() + ")");
        return response.toByteArray();
    }

}
