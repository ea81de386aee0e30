package pl.pelritec.procertum.xades;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/**
 * Selektor klucza używany podczas walidacji podpisu: zwraca zawsze klucz publiczny
 * certyfikatu podpisującego podany przy tworzeniu, niezależnie od zawartości KeyInfo.
 */
class ValidateKeySelector extends KeySelector implements KeySelectorResult {

	private PublicKey publicKey;

	public ValidateKeySelector(PublicKey publicKey) {
		if (null == publicKey) {
			throw new IllegalArgumentException("Parameter publicKey is null");
		}
		this.publicKey = publicKey;
	}

	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		// Klucz publiczny służy wyłącznie do weryfikacji
		if (purpose != Purpose.VERIFY) {
			throw new KeySelectorException("Unsupported key purpose: " + purpose);
		}
		return this;
	}

	public Key getKey() {
		return publicKey;
	}
}
