package pl.pelritec.procertum;

import java.util.List;

/**
 * Informacje o zaszyfrowanych danych (koperta CMS albo XML Encryption): format, algorytm
 * szyfrowania treści, położenie szyfrogramu i odbiorcy.
 */
public interface EncryptedDataInfo {

	String getId();

	String getFormat();

	String getAlgorithm();

	/**
	 * @return true, gdy zaszyfrowana treść znajduje się wewnątrz koperty
	 */
	boolean isInclusive();

	List<EncryptedDataRecipientInfo> getRecipientInfos();
}
