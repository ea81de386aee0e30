package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.util.ByteArrayDataSource;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Implementacja interfejsu ReferenceDataSource opakowująca dane do podpisywania
 * zawarte na strumieniu bajtów. W konstruktorze podaje się źródło danych oraz
 * wartość atrybutu URI. Zawiera także dodatkowe atrybuty zwiększające
 * funkcjonalność takie jak ReferenceID, IElementstoSign, Binary, SignatureType.
 *
 * Wybiera się jeden wariant konstruktora, zależnie od tego, czy chcemy podać
 * którąś z tych wartości, czy przekazać tylko źródło danych i wartość atrybutu
 * URI.
 *
 */
public class ByteArrayReferenceDataSource extends ByteArrayDataSource implements ReferenceDataSource {
    /**
     * Constructors set either referenceURI or referenceID, never both; the other stays null.
     */
    private String referenceURI = null;
    private String referenceID = null;
    private SignatureType signatureType;
    /**
     * Stays null until setElementsToSign is called.
     */
    private String elementsToSign;
    /**
     * Data is treated as binary unless setBinary(false) is called.
     */
    private boolean binary = true;

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych ze strumienia, bez typu podpisu.
     *
     * @param stream danych do podpisania
     * @param referenceURI wartość atrybutu URI
     * @throws IOException błąd odczytu strumienia
     */
    public ByteArrayReferenceDataSource(InputStream stream, String referenceURI) throws IOException {
        this(stream, referenceURI, null);
    }

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych ze strumienia.
     *
     * @param stream strumień wejściowy danych
     * @param referenceURI wartość atrybutu URI
     * @param signatureType typ podpisu
     * @throws IOException błąd odczytu danych ze strumienia
     */
    public ByteArrayReferenceDataSource(InputStream stream, String referenceURI, SignatureType signatureType) throws IOException {
        // The content type is passed as null. The stream is read in the super constructor, so an
        // IOException can come from here.
        super(stream, null);
        // These checks run only after super has already used the argument.
        if (null == stream) {
            throw new IllegalArgumentException("Parameter stream is null");
        }
        if (null == referenceURI) {
            throw new IllegalArgumentException("Parameter referenceURI is null");
        }
        this.referenceURI = referenceURI;
        // signatureType may be null; the two-argument overloads pass null.
        this.signatureType = signatureType;
    }

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych w postacji bufora bajtów, bez typu podpisu.
     *
     * @param buffer bufor bajtów
     * @param referenceURI wartość atrybutu URI
     */
    public ByteArrayReferenceDataSource(byte[] buffer, String referenceURI) {
        this(buffer, referenceURI, null);
    }

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych w postacji bufora bajtów.
     *
     * @param buffer bufor bajtów
     * @param referenceURI wartość atrybutu URI
     * @param signatureType typ podpisu
     */
    public ByteArrayReferenceDataSource(byte[] buffer, String referenceURI, SignatureType signatureType) {
        super(buffer, null);
        if (null == buffer) {
            throw new IllegalArgumentException("Parameter buffer is null");
        }
        if (null == referenceURI) {
            throw new IllegalArgumentException("Parameter referenceURI is null");
        }
        this.referenceURI = referenceURI;
        this.signatureType = signatureType;
    }

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych ze strumienia, bez typu podpisu.
     *
     * @param referenceID identyfikator ReferenceID
     * @param stream strumień wejściowy danych
     * @throws IOException błąd odczytu danych ze strumienia
     */
    public ByteArrayReferenceDataSource(String referenceID, InputStream stream) throws IOException {
        this(referenceID, stream, null);
    }

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych ze strumienia.
     *
     * @param referenceID identyfikator ReferenceID
     * @param stream strumień wejściowy danych
     * @param signatureType typ podpisu
     * @throws IOException błąd odczytu danych ze strumienia
     */
    public ByteArrayReferenceDataSource(String referenceID, InputStream stream, SignatureType signatureType) throws IOException {
        // This group of constructors identifies the reference by ReferenceID, and referenceURI
        // stays null.
        super(stream, null);
        if (null == referenceID) {
            throw new IllegalArgumentException("Parameter referenceID is null");
        }
        if (null == stream) {
            throw new IllegalArgumentException("Parameter stream is null");
        }
        this.referenceID = referenceID;
        this.signatureType = signatureType;
    }

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych w postacji bufora bajtów, bez typu podpisu.
     *
     * @param referenceID identyfikator ReferenceID
     * @param buffer bufor bajtów
     */
    public ByteArrayReferenceDataSource(String referenceID, byte[] buffer) {
        this(referenceID, buffer, null);
    }

    /**
     * Konstruktor tworzący obiekt klasy ReferenceDataSource na bazie danych
     * wejściowych w postacji bufora bajtów.
     *
     * @param referenceID identyfikator ReferenceID
     * @param buffer bufor bajtów
     * @param signatureType typ podpisu
     */
    public ByteArrayReferenceDataSource(String referenceID, byte[] buffer, SignatureType signatureType) {
        super(buffer, null);
        if (null == referenceID) {
            throw new IllegalArgumentException("Parameter referenceID is null");
        }
        if (null == buffer) {
            throw new IllegalArgumentException("Parameter buffer is null");
        }
        this.referenceID = referenceID;
        this.signatureType = signatureType;
    }

    public ByteArrayReferenceDataSource(InputStream stream) throws IOException {
        // An empty ReferenceID is used, so getReferenceID returns "" rather than null.
        this("", stream);
    }

    public ByteArrayReferenceDataSource(byte[] buffer) throws IOException {
        // The byte[] path performs no stream read, even though this constructor declares
        // IOException.
        this("", buffer);
    }

    @Override
    public Type getType() {
        // The fixed type tag lets callers tell this source apart from other ReferenceDataSource
        // kinds.
        return ReferenceDataSource.Type.ByteArrayDataSource;
    }

    @Override
    public String getReferenceID() {
        return referenceID;
    }

    @Override
    public String getReferenceURI() {
        return referenceURI;
    }

    @Override
    public SignatureType getSignatureType() {
        return signatureType;
    }

    @Override
    public void setElementsToSign(String elementsToSign) {
        this.elementsToSign = elementsToSign;
    }

    @Override
    public String getElementsToSign() {
        return elementsToSign;
    }

    @Override
    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    @Override
    public boolean isBinary() {
        return binary;
    }

}
