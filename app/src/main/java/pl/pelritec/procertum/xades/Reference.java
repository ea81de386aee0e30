package pl.pelritec.procertum.xades;

import java.io.InputStream;
import java.net.URI;

/**
 * 
 * Klasa reprezentująca dane podpisywane w podpisach eXMLDSig i XAdES. Dane
 * podpisywane definiuje URI dokumentu lub strumień danych, typ podpisu oraz
 * opcjonalnie elementy dokumentu, które mają zostać podpisane.
 */

public class Reference {

    /**
     * Every constructor assigns this field. The overloads without a binary argument pass true.
     */
    private boolean binary = true;
    private SignatureType type;
    private URI fileToSignURI;
    private InputStream dataToSign;
    private String elementsToSign;

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje plik reprezentowany binarnie. 
     * 
     * @param type typ podpisu. 
     * @param fileToSignURI URI do pliku podpisywanego.
     */
    public Reference(SignatureType type, URI fileToSignURI) {
        // Each overload without the binary argument delegates with binary set to true and is
        // otherwise identical.
        this(true, type, fileToSignURI);
    }

    /**
     * Konstruktor klasy <code>Reference</code>.
     * 
     * @param binary true, jeśli plik ma zostać podpisany w formie binarnej.
     * @param type   typ podpisu.
     * @param fileToSignURI URI do pliku podpisywanego.
     */
    public Reference(boolean binary, SignatureType type, URI fileToSignURI) {
        super();

        // Each constructor rejects a null in any argument it takes before assigning fields, so no
        // partly initialised object escapes.
        if (null == type) {
            throw new IllegalArgumentException("Parameter type is null");
        }

        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSignURI is null");
        }

        this.binary = binary;
        this.type = type;
        this.fileToSignURI = fileToSignURI;
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje elementy dokumentu
     * podpisywanego reprezentowanego binarnie. 
     * 
     * @param type typ podpisu. 
     * @param fileToSignURI URI do pliku podpisywanego.
     * @param elementsToSign elementy dokumentu, które mają zostać podpisane.
     */
    public Reference(SignatureType type, URI fileToSignURI, String elementsToSign) {
        this(true, type, fileToSignURI, elementsToSign);
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje elementy pliku
     * podpisywanego. 
     * 
     * @param binary true, jeśli plik ma zostać podpisany w formie binarnej.
     * @param type   typ podpisu.
     * @param fileToSignURI URI do pliku podpisywanego.
     * @param elementsToSign elementy dokumentu, które mają zostać podpisane.
     */
    public Reference(boolean binary, SignatureType type, URI fileToSignURI, String elementsToSign) {
        super();

        if (null == type) {
            throw new IllegalArgumentException("Parameter type is null");
        }

        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSignURI is null");
        }

        // A null elementsToSign is rejected. To sign the whole document, use a constructor without
        // that parameter, which leaves the field null.
        if (null == elementsToSign) {
            throw new IllegalArgumentException("Parameter elementsToSign is null");
        }

        this.binary = binary;
        this.type = type;
        this.fileToSignURI = fileToSignURI;
        this.elementsToSign = elementsToSign;
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje dane powstałe ze strumienia <code>dataToSign</code>. 
     * 
     * @param type typ podpisu. 
     * @param dataToSign strumień zawierający bajty dla podpisania 
     */
    public Reference(SignatureType type, InputStream dataToSign) {
        this(true, type, dataToSign);
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje dane powstałe ze strumienia <code>dataToSign</code>. 
     * 
     * @param binary true, jeśli plik ma zostać podpisany w formie binarnej.
     * @param type   typ podpisu.
     * @param dataToSign strumień zawierający bajty dla podpisania 
     */
    public Reference(boolean binary, SignatureType type, InputStream dataToSign) {
        super();

        if (null == type) {
            throw new IllegalArgumentException("Parameter type is null");
        }

        // This constructor sets no URI, so getFileToSignURI returns null for this instance.
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        this.binary = binary;
        this.type = type;
        this.dataToSign = dataToSign;
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje elementy dokumentu powstałego
     * ze strumienia <code>dataToSign</code>. 
     * 
     * @param type typ podpisu. 
     * @param dataToSign strumień zawierający bajty dla podpisania 
     * @param elementsToSign elementy dokumentu, które mają zostać podpisane.
     */
    public Reference(SignatureType type, InputStream dataToSign, String elementsToSign) {
        this(true, type, dataToSign, elementsToSign);
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje elementy dokumentu powstałego
     * ze strumienia <code>dataToSign</code>. 
     * 
     * @param binary true, jeśli plik ma zostać podpisany w formie binarnej.
     * @param type   typ podpisu.
     * @param dataToSign strumień zawierający bajty dla podpisania 
     * @param elementsToSign elementy dokumentu, które mają zostać podpisane.
     */
    public Reference(boolean binary, SignatureType type, InputStream dataToSign, String elementsToSign) {
        super();

        if (null == type) {
            throw new IllegalArgumentException("Parameter type is null");
        }

        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        if (null == elementsToSign) {
            throw new IllegalArgumentException("Parameter elementsToSign is null");
        }

        this.binary = binary;
        this.type = type;
        this.dataToSign = dataToSign;
        this.elementsToSign = elementsToSign;
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje dane powstałe ze strumienia
     * <code>dataToSign</code>. Dane są przypisane do URI <code>fileToSignURI</code>. 
     * 
     * @param type typ podpisu. 
     * @param fileToSignURI URI do pliku podpisywanego.
     * @param dataToSign strumień zawierający bajty dla podpisania 
     */
    public Reference(SignatureType type, URI fileToSignURI, InputStream dataToSign) {
        this(true, type, fileToSignURI, dataToSign);
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje dane powstałe ze strumienia
     * <code>dataToSign</code>. Dane są przypisane do URI <code>fileToSignURI</code>. 
     * 
     * @param binary true, jeśli plik ma zostać podpisany w formie binarnej.
     * @param type   typ podpisu.
     * @param fileToSignURI URI do pliku podpisywanego.
     * @param dataToSign strumień zawierający bajty dla podpisania 
     */
    public Reference(boolean binary, SignatureType type, URI fileToSignURI, InputStream dataToSign) {
        super();

        if (null == type) {
            throw new IllegalArgumentException("Parameter type is null");
        }

        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSignURI is null");
        }

        // This constructor requires both the URI and the stream. The stream supplies the bytes,
        // and the URI names them.
        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        this.binary = binary;
        this.type = type;
        this.fileToSignURI = fileToSignURI;
        // The stream is stored as given and is not read here. Whoever consumes it reads it.
        this.dataToSign = dataToSign;
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje elementy dokumentu powstałego
     * ze strumienia <code>dataToSign</code>. Dane są przypisane do URI <code>fileToSignURI</code>. 
     * 
     * @param type typ podpisu. 
     * @param fileToSignURI URI do pliku podpisywanego.
     * @param dataToSign strumień zawierający bajty dla podpisania 
     * @param elementsToSign elementy dokumentu, które mają zostać podpisane.
     */
    public Reference(SignatureType type, URI fileToSignURI, InputStream dataToSign, String elementsToSign) {
        this(true, type, fileToSignURI, dataToSign, elementsToSign);
    }

    /**
     * Konstruktor klasy <code>Reference</code> podpisuje elementy dokumentu powstałego
     * ze strumienia <code>dataToSign</code>. Dane są przypisane do URI <code>fileToSignURI</code>. 
     * 
     * @param binary true, jeśli plik ma zostać podpisany w formie binarnej.
     * @param type   typ podpisu.
     * @param fileToSignURI URI do pliku podpisywanego.
     * @param dataToSign strumień zawierający bajty dla podpisania 
     * @param elementsToSign elementy dokumentu, które mają zostać podpisane.
     */
    public Reference(boolean binary, SignatureType type, URI fileToSignURI, InputStream dataToSign,
            String elementsToSign) {
        super();

        if (null == type) {
            throw new IllegalArgumentException("Parameter type is null");
        }

        if (null == fileToSignURI) {
            throw new IllegalArgumentException("Parameter fileToSignURI is null");
        }

        if (null == dataToSign) {
            throw new IllegalArgumentException("Parameter dataToSign is null");
        }

        if (null == elementsToSign) {
            throw new IllegalArgumentException("Parameter elementsToSign is null");
        }

        this.binary = binary;
        this.type = type;
        this.fileToSignURI = fileToSignURI;
        this.dataToSign = dataToSign;
        this.elementsToSign = elementsToSign;
    }

    /**
     * 
     * @return prawda, jeśli plik ma być podpisany w formie binarnej.
     */
    public final boolean isBinary() {
        return binary;
    }

    /**
     * 
     * @return typ podpisu. 
     */
    public final SignatureType getType() {
        return type;
    }

    /**
     * 
     * @return URI do pliku podpisywanego.
     */
    public final URI getFileToSignURI() {
        // Null when the instance was built from a stream only.
        return fileToSignURI;
    }

    /**
     * 
     * @return strumień zawierający bajty dla podpisania danego elementu
     */
    public final InputStream getDataToSign() {
        // Null when the instance was built from a URI only.
        return dataToSign;
    }

    /**
     * 
     * @return elementy dokumentu, które mają zostać podpisane.
     */
    public final String getElementsToSign() {
        // Null when the instance was built without a list of elements to sign.
        return elementsToSign;
    }
}
