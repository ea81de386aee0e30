package pl.pelritec.procertum.util;

import javax.activation.DataSource;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Źródło danych wskazywanych przez referencję podpisu: dane do podpisania lub do weryfikacji.
 */
public interface ReferenceDataSource extends DataSource {

	/**
	 * Rodzaj źródła danych.
	 */
	enum Type {
		ByteArrayDataSource,
		FileDataSource,
		InputStreamDataSource,
		URLDataSource
	}

	Type getType();

	/**
	 * @return identyfikator referencji (atrybut Id)
	 */
	String getReferenceID();

	/**
	 * @return URI referencji
	 */
	String getReferenceURI();

	SignatureType getSignatureType();

	/**
	 * @param elementsToSign wyrażenie wskazujące podpisywane elementy dokumentu XML
	 */
	void setElementsToSign(String elementsToSign);

	String getElementsToSign();

	/**
	 * @param binary czy dane są traktowane jako binarne
	 */
	void setBinary(boolean binary);

	boolean isBinary();
}
