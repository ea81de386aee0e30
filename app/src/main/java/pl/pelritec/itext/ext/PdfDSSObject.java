package pl.pelritec.itext.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * Dane do walidacji podpisu PAdES-LTV (słownik DSS/VRI): certyfikaty, odpowiedzi OCSP i listy CRL
 * w postaci zakodowanej DER.
 */
public class PdfDSSObject {
	private final List<byte[]> certList = new ArrayList<byte[]>();
	private final List<byte[]> ocspList = new ArrayList<byte[]>();
	private final List<byte[]> crlList = new ArrayList<byte[]>();

	public List<byte[]> getCertList() {
		return certList;
	}

	public List<byte[]> getOcspList() {
		return ocspList;
	}

	public List<byte[]> getCrlList() {
		return crlList;
	}
}
