/*
 * Detects which kind of signature a file holds (XAdES, ETSI/CAdES, PDF or ASiC) by trying to parse
 * it, pairs data files with signature files through file-name extensions, and extracts the content
 * embedded in a signature. Each format probe opens its own stream, hands it to a library parser or
 * a SAX handler, and turns any failure into false. getSignatureFormat runs the probes in a fixed
 * order and the first success wins. getSignatureType builds on the detected format, and
 * exportSignatureContent builds on both before copying content through an in-memory buffer into
 * the output file.
 */
package pl.pelritec.procertum.util;

import iaik.tsp.TimeStampToken;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.asic.UniASiC;
import pl.pelritec.procertum.asic.UniASiCFactory;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.xml.XMLUtils;

public class SignatureUtils {
	
    private static final Logger log = LoggerFactory.getLogger(SignatureUtils.class);

	/**
	 * Extensions tried, in this order, when looking for a detached XAdES signature next to a data
	 * file; each is appended to the full path, e.g. /d/a.pdf gives /d/a.pdf.xades, then
	 * /d/a.pdf.xad, then /d/a.pdf.sign.
	 */
	public static final String[] XADES_SIG_EXTS = new String[]{"xades", "xad", "sign" };
	/**
	 * ETSI counterpart of the list above: /d/a.pdf is checked for /d/a.pdf.sig before
	 * /d/a.pdf.p7s.
	 */
	public static final String[] ETSI_SIG_EXTS = new String[] {"sig", "p7s" };
	public static final String[] ETSI_POLICY_SIG_EXT = new String[] { "spol" };
    public static final String[] XADES_POLICY_SIG_EXT = new String[] { "xml" };
    
	/**
	 * Result of getSignatureFormat; UNKNOWN means every probe rejected the file.
	 */
	static public enum SignFormat {ETSI, PDF, XADES, ASIC, UNKNOWN;
    	public boolean isEtsi() {return this.equals(ETSI);}
    	public boolean isPdf() {return this.equals(PDF);}
    	public boolean isXades() {return this.equals(XADES);}
    	public boolean isAsic() {return this.equals(ASIC);}
    	public boolean isUnknown() {return this.equals(UNKNOWN);}
    }
    
    /**
     * Packaging of signed data. MIXED and UNKNOWN count as neither external nor internal, so
     * callers must test them separately, as exportSignatureContent does with isMixed.
     */
    static public enum SignType {IMPLICIT, ENVELOPED, ENVELOPING, EXPLICIT, DETACHED, UNKNOWN, MIXED;
	    public boolean isExternal() {
	    	if(this.equals(EXPLICIT) || this.equals(DETACHED)) return true;
	    	else return false;
	    }
	    
	    public boolean isInternal() {
	    	if(this.equals(IMPLICIT) || this.equals(ENVELOPED) || this.equals(ENVELOPING)) return true;
	    	else return false;
	    }
	    
	    public boolean isMixed() {
	    	return this.equals(MIXED);
	    }
	    
	    public boolean isUnknown() {
	    	return this.equals(UNKNOWN);
	    }
    
	    /**
	     * Classifies one XAdES reference URI: a blank URI points at the enclosing document
	     * (ENVELOPED), a fragment such as "#obj1" points inside the signature (ENVELOPING), and
	     * anything else, e.g. "a.pdf", is DETACHED. A null uri throws NullPointerException.
	     */
	    public static SignatureUtils.SignType fromURI(URI uri) {
	    	if(StringUtils.isBlank(uri.toString())) 
	    		return SignType.ENVELOPED;
	    	else if(uri.toString().startsWith("#"))
	    		return SignType.ENVELOPING;
	    	else
	    		return SignType.DETACHED;
	    }
	}
	
    static public enum SignedDataFormat {XML, BINARY};
    
    /**
     * Validation-data levels requested by callers; the convert methods below translate them to
     * each library's own enum.
     */
    static public enum VerifyType {BES, A, X_Type_1, X_Type_2, T, C, XL, XL_Type_1, XL_Type_2};
    
    /**
     * Maps all nine constants one to one, so the throw after the switch is reached only if a new
     * constant is added without a case. A null argument yields null rather than an exception.
     */
    public static ValidationDataFormat convertToXAdESValidationDataFormat(VerifyType verifyType) {
    	if(verifyType == null) return null;
    	
    	switch(verifyType) {
			case BES: return ValidationDataFormat.XADES;
			case T: return ValidationDataFormat.XADES_T;
			case C: return ValidationDataFormat.XADES_C;
			case A: return ValidationDataFormat.XADES_A;
			case X_Type_1: return ValidationDataFormat.XADES_X_TYPE_1;
			case X_Type_2: return ValidationDataFormat.XADES_X_TYPE_2;
			case XL: return ValidationDataFormat.XADES_X_LONG;
			case XL_Type_1: return ValidationDataFormat.XADES_X_LONG_TYPE_1;
			case XL_Type_2: return ValidationDataFormat.XADES_X_LONG_TYPE_2;
    	}
		throw new IllegalArgumentException("Unknown VerifyType: "+verifyType);
    }
    
    /**
     * PAdES supports only three levels: BES, T and XL map to PADES, PADES_T and PADES_LTV, while
     * C, A and any X or XL type variant throw IllegalArgumentException.
     */
    public static pl.pelritec.procertum.pdf.ValidationDataFormat convertToPAdESValidationDataFormat(VerifyType verifyType) {
    	if(verifyType == null) return null;
    	
    	switch(verifyType) {
			case BES: return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES;
			case T: return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_T;
			case XL: return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_LTV;
			default: throw new IllegalArgumentException("Unknown VerifyType: "+verifyType);
    	}
    }
    
    /**
     * Maps all nine constants to the matching ES levels; null yields null.
     */
    public static pl.pelritec.procertum.etsi.ValidationDataFormat convertToETSIValidationDataFormat(VerifyType verifyType) {
    	if(verifyType == null) return null;
    	
    	switch(verifyType) {
			case BES: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES;
			case T: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_T;
			case C: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_C;
			case A: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_A;
			case X_Type_1: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_1;
			case X_Type_2: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_2;
			case XL: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
			case XL_Type_1: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_1;
			case XL_Type_2: return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_2;
			default: throw new IllegalArgumentException("Unknown VerifyType: "+verifyType);
    	}
    }
    
    /**
     * The order decides overlaps: a file accepted by the XAdES probe is never tested as ETSI, PDF
     * or ASiC. Every probe reopens the file, so an unknown file is read up to four times.
     */
    public static SignFormat getSignatureFormat(File signatureFile)
    {    	
    	if(isXAdESSignature(signatureFile)) return SignFormat.XADES;
    	if(isETSISignature(signatureFile)) return SignFormat.ETSI;
    	if(isPDFSignature(signatureFile)) return SignFormat.PDF;
    	if(isASiCSignature(signatureFile)) return SignFormat.ASIC;
	
    	return SignFormat.UNKNOWN;
    }
    
    public static SignType getSignatureType(File signatureFile) {
    	return getSignatureType(signatureFile, null);    			
    }
    
    /**
     * A non-null knownFormat skips detection. ASIC and UNKNOWN formats have no case and end as
     * UNKNOWN, as does any parse failure inside a case.
     */
    public static SignType getSignatureType(File signatureFile, SignFormat knownFormat) {
    	SignFormat format = null;
    	
    	if(knownFormat != null) format = knownFormat;
    	else format = getSignatureFormat(signatureFile);

    	switch(format) {
    		// The library's EXPLICIT and IMPLICIT are passed through; any other library type, or
    		// an exception while parsing, gives UNKNOWN.
    		case ETSI: {
    				FileInputStream is = null;
    				try {
    					is = new FileInputStream(signatureFile);
    					UniETSI etsi = UniETSIFactory.getInstance();
    					SignatureType etsiType = etsi.getSignatureType(is);
    					switch(etsiType) {
    						case EXPLICIT: return SignType.EXPLICIT;
    						case IMPLICIT: return SignType.IMPLICIT;
    						default: return SignType.UNKNOWN;
    					}
    				} catch(Exception ex) {
    					log.error("Bład podczas sprawdzania typu podpisu", ex);
    				} finally {
    					IOUtils.closeQuietly(is);
    				}
    			} return SignType.UNKNOWN;
    		// Only the first signature in the file is inspected. More than one signed-data
    		// reference gives MIXED, and a single reference is classified by its URI. An empty
    		// signature list makes get(0) throw, which is caught and gives UNKNOWN.
    		case XADES: {
    				FileInputStream is = null;
    				try {
    					is = new FileInputStream(signatureFile);
    					UniXAdES xades = UniXAdESFactory.getInstance();
    					List<SignatureInfo> signatureInfos = xades.getSignatures(is);
    					SignatureInfo si = signatureInfos.get(0);
    					if(si.getSignedDataReferences().size() > 1) return SignType.MIXED;
    					URI uri = si.getSignedDataReferences().get(0).getURI();
    					return SignType.fromURI(uri);
    				} catch(Exception ex) {
    					log.error("Bład podczas sprawdzania typu podpisu", ex);
    				} finally {
    					IOUtils.closeQuietly(is);
    				}
    			} return SignType.UNKNOWN;	
    		// Signed PDF content lives in the same file, so the type is always IMPLICIT without
    		// reading it.
    		case PDF: return SignType.IMPLICIT;
    	}
    	
    	return SignType.UNKNOWN;
    }
    
    public static boolean isCAdESSignature(InputStream is) {
    	return isETSISignature(is);
    }
    
    public static boolean isCAdESSignature(File signatureFile) {
    	return isETSISignature(signatureFile);
    }
    
    /**
     * The stream counts as ETSI when the library can determine its signature type without
     * throwing. The stream is consumed but not closed here; the caller owns it.
     */
    public static boolean isETSISignature(InputStream is) {
    	UniETSI etsi = UniETSIFactory.getInstance();
    	try {
    		etsi.getSignatureType(is);
    		return true;
    	} catch(Exception e) {
    		log.debug("Błąd podczas parsowania podpisu ETSI", e);
    		return false;
    	}
    }

    public static boolean isETSISignature(File signatureFile) {
    	FileInputStream is = null;
    	try {
    		is = FileUtils.openInputStream(signatureFile);
    		return isETSISignature(is);
    	} catch(Exception e) {
    		log.debug("Błąd podczas otwierania strumienia danych pliku podpisu ETSI/CAdES", e);
    		return false;
    	} finally {
    		IOUtils.closeQuietly(is);
    	}
    }
    
    /**
     * Accepts the stream when the ASiC library lists its signatures without throwing, even if the
     * list is empty.
     */
    public static boolean isASiCSignature(InputStream is) {
    	UniASiC asic = UniASiCFactory.getInstance();
    	try {
    		asic.getSignatures(is);
    		return true;
    	} catch(Exception e) {
    		log.debug("Błąd podczas parsowania podpisu ASiC", e);
    		return false;
    	}
    }

    public static boolean isASiCSignature(File signatureFile) {
    	FileInputStream is = null;
    	try {
    		is = FileUtils.openInputStream(signatureFile);
    		return isASiCSignature(is);
    	} catch(Exception e) {
    		log.debug("Błąd podczas otwierania strumienia danych pliku podpisu ASiC", e);
    		return false;
    	} finally {
    		IOUtils.closeQuietly(is);
    	}
    }

    /**
     * Unlike the other probes, a PDF that parses but has no signatures, or a null list, yields
     * false.
     */
    public static boolean isPDFSignature(InputStream is) {
    	UniPDF pdf = UniPDFFactory.getInstance();
    	try {
    		List<SignatureInfo> signatures = pdf.getSignatures(is);
    		return signatures != null && false == signatures.isEmpty();
    	} catch(Exception e) {
    		log.debug("Błąd podczas parsowania podpisu ETSI", e);
    		return false;
    	}
    }

    /**
     * Only names ending in .pdf, in any letter case, are parsed; other files are rejected before
     * opening, so a signed PDF with another extension is not detected.
     */
    public static boolean isPDFSignature(File signatureFile) {
    	// sprawdz rozszerzenie pliku
    	if(!FilenameUtils.isExtension(signatureFile.getName().toLowerCase(), "pdf"))
    		return false;
    	
    	FileInputStream is = null;
    	try {
    		is = FileUtils.openInputStream(signatureFile);
    		return isPDFSignature(is);
    	} catch(Exception e) {
    		log.debug("Błąd podczas otwierania strumienia danych pliku podpisu PDF", e);
    		return false;
    	} finally {
    		IOUtils.closeQuietly(is);
    	}
    }
    
    /**
     * Reads the whole stream into memory and accepts it if the bytes construct a TimeStampToken.
     * The token itself is discarded.
     */
    public static boolean isTimeStampToken(InputStream is) {
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		IOUtils.copy(is, baos);
    		@SuppressWarnings("unused")
			TimeStampToken token = new TimeStampToken(baos.toByteArray());
    		return true;
    	} catch(Exception e) {
    		log.debug("Błąd podczas parsowania znacznika czasu", e);
    		return false;
    	}
    }
    
    public static boolean isTimeStampToken(File timeStampFile) {
    	FileInputStream is = null;
    	try {
    		is = FileUtils.openInputStream(timeStampFile);
    		return isTimeStampToken(is);
    	} catch(Exception e) {
    		log.debug("Błąd podczas otwierania strumienia danych pliku znacznika czasu", e);
    		return false;
    	} finally {
    		IOUtils.closeQuietly(is);
    	}
    }
        
    /**
     * Returns true only when the document contains an element with local name Signature that both
     * opened and closed, in any namespace. Parse and I/O errors are logged at debug level and
     * yield false.
     */
    public static boolean isXAdESSignature(InputStream is)
    {
        XMLReader parser = XMLUtils.getXMLReader();
        boolean signatureFound = false;
        
        try
        {
            final XAdESHandler handler = new XAdESHandler();
            
            parser.setContentHandler(handler);
            // DefaultHandler ignores warnings and recoverable errors but throws on fatal ones, so
            // only malformed XML aborts the parse.
            parser.setErrorHandler(new DefaultHandler());
            // These three features stop the parser from loading an external DTD or resolving
            // external entities, so probing a file reads only the file itself.
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new InputSource(is));
            
            signatureFound = handler.isSignatureFound();
        } catch(SAXException e) {
            log.debug("",e);
        } catch(CharConversionException e) {
            log.debug("",e);
        } catch(IOException e) {
            log.debug("",e);
		} catch(LSException e) {
			log.debug("",e);
        }
        
        return signatureFound;
    }
    
    public static boolean isXAdESSignature(File signatureFile) {
    	FileInputStream is = null;
    	try {
    		is = FileUtils.openInputStream(signatureFile);
    		return isXAdESSignature(is);
    	} catch(Exception e) {
    		log.debug("Błąd podczas otwierania strumienia danych pliku podpisu XAdES", e);
    		return false;
    	} finally {
    		IOUtils.closeQuietly(is);
    	}
    }
    
    /**
     * Flags are set once and never reset, so each parse needs a fresh handler, as isXAdESSignature
     * creates. A Signature element nested anywhere in the document counts.
     */
    static class XAdESHandler extends DefaultHandler{
    	
    	private boolean signatureStartFound = false;
        private boolean signatureEndFound = false;
        
        public boolean isSignatureFound() { 
        	return signatureStartFound && signatureEndFound;
        }
        
        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            if(localName.equals("Signature")) signatureEndFound = true;
        }
        
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            if(localName.equals("Signature")) signatureStartFound = true;
        }
    }

    /**
     * The data file must be an existing regular file. A candidate is returned only if it exists
     * and passes the XAdES probe; the first match in XADES_SIG_EXTS order wins.
     */
    public static File findXAdESSignatureForFile(File file) {
    	if(file == null || !file.isFile()) return null;
    	
    	String filePath = file.getAbsolutePath();
    	
    	for(String extension : SignatureUtils.XADES_SIG_EXTS) {
    		// Lets the list hold entries with or without a leading dot without producing
    		// "a.pdf..xades".
    		if(!extension.startsWith(".")) extension = "." + extension;
    		
    		File signatureFile = new File(filePath + extension);
    		if(signatureFile.exists() && isXAdESSignature(signatureFile)) return signatureFile;
    	}
    	
    	return null;
    }

    public static File findETSISignatureForFile(File file) {
    	if(file == null || !file.isFile()) return null;
    	
    	String filePath = file.getAbsolutePath();
    	
    	for(String extension : SignatureUtils.ETSI_SIG_EXTS) {
    		if(!extension.startsWith(".")) extension = "." + extension;
    		
    		File signatureFile = new File(filePath + extension);
    		if(signatureFile.exists() && isETSISignature(signatureFile)) return signatureFile;
    	}
    	
    	return null;
    }
    
    /**
     * XAdES is preferred: an ETSI signature is looked for only when no XAdES candidate matched.
     */
    public static File findSignatureForFile(File file) {
    	if(file == null || !file.isFile()) return null;
    	
    	File signatureFile = findXAdESSignatureForFile(file);
    	if(signatureFile != null) return signatureFile;
    	
    	signatureFile = findETSISignatureForFile(file);
    	if(signatureFile != null) return signatureFile;
    	
    	return null;
    }
    
    /**
     * Reverse of findSignatureForFile: only the last extension is stripped, so /d/a.pdf.xades maps
     * to /d/a.pdf. Returns null when the file is not a XAdES or ETSI signature or the stripped
     * path does not exist.
     */
    public static File findSignedFileForSignature(File signatureFile) {
    	if(signatureFile == null || !signatureFile.isFile()) return null;
    	
		// sprawdz czy ten plik jest podpisem typu XAdES lub ETSI/CAdES
    	if(!isXAdESSignature(signatureFile) && !isETSISignature(signatureFile)) return null;
    	
    	// uproszczenie - zakładamy ze plik z podpisem ma jedno rozszerzenie i je usuwamy
    	String extensionlessFilePath = FilenameUtils.removeExtension(signatureFile.getAbsolutePath());
    	
    	File signedFile = new File(extensionlessFilePath);
    	if(signedFile.exists()) return signedFile;
    	else return null;
    }
    
    /**
     * Writes the data embedded in signatureFile to outputFile. It throws IOException for an
     * unknown type or format, for external signatures, for a resourceId with ETSI, and for a mixed
     * XAdES signature without a resourceId. A blank resourceId takes the whole content; otherwise
     * one reference is selected from the first XAdES signature.
     */
    public static void exportSignatureContent(File signatureFile, File outputFile, String resourceId, boolean deleteOnExit) throws IOException, PKIException  {

    	// sprawdzamy jaki to jest typ podpisu
    	SignType signatureType = SignatureUtils.getSignatureType(signatureFile);
    	// ASiC files reach this point as UNKNOWN, because getSignatureType has no ASiC case, so
    	// they are rejected here.
    	if(signatureType.isUnknown()) throw new IOException("Unknown signature type");
    	if(!signatureType.isInternal() && !signatureType.isMixed()) 
    		throw new IOException("Could export data only from internal signature");
    	
    	// sprawdzamy jaki to jest format podpisu
    	SignFormat signatureFormat = SignatureUtils.getSignatureFormat(signatureFile);
    	if(signatureFormat.isUnknown()) throw new IOException("Unknown signature format");
    	
    	// w podpisie ETSI nie mozna wskazac danych przez resourceId
    	if(signatureFormat.isEtsi() && StringUtils.isNotBlank(resourceId)) 
    		throw new IOException("Couldn't refer to signed data in ETSI signature by resource id");

    	// jezeli jest to podpis XadES mixed to trzeba podac resourceId
    	if(signatureFormat.isXades() && signatureType.isMixed() && StringUtils.isBlank(resourceId)) 
    		throw new IOException("To export data from mixed XAdES signature resource id must be not-blank");

    	// pobieramy zawartosc podpisu 
    	if(StringUtils.isBlank(resourceId)) {
    		// brak resourceId - wykorzystujemy: UniXAdES.getContent(InputStream, OutputStream)
    		// lub UniETSI.getContent(InputStream, OutputStream)

    		// pobieramy tresc podpisu XAdES
    		if(signatureFormat.isXades()) {
    			// Content is buffered in memory first, so if getContent throws, the output file is
    			// never opened or created.
    			FileInputStream signatureStream = null;
    			ByteArrayOutputStream tmpOutputStream = null;
    			FileOutputStream contentOutputStream = null;
    			try {
    				UniXAdES xades = UniXAdESFactory.getInstance();

    				signatureStream = new FileInputStream(signatureFile);
    				tmpOutputStream = new ByteArrayOutputStream();
    				xades.getContent(signatureStream, tmpOutputStream);

    				// Closes the input as soon as it has been read. The repeat close in finally is
    				// harmless because closeQuietly ignores already closed streams.
    				IOUtils.closeQuietly(signatureStream);

    				contentOutputStream = new FileOutputStream(outputFile);
    				IOUtils.write(tmpOutputStream.toByteArray(), contentOutputStream);

    				IOUtils.closeQuietly(contentOutputStream);

    				// Registers the output file for deletion when the JVM exits, which suits
    				// temporary exports.
    				if(deleteOnExit) FileUtils.forceDeleteOnExit(outputFile);
    			} finally {
    				IOUtils.closeQuietly(signatureStream);
    				IOUtils.closeQuietly(tmpOutputStream);
    				IOUtils.closeQuietly(contentOutputStream);
    			}
    		} else if(signatureFormat.isEtsi()) {
    			// pobieramy tresc podpisu ETSI
    			FileInputStream signatureStream = null;
    			ByteArrayOutputStream tmpOutputStream = null;
    			FileOutputStream contentOutputStream = null;
    			// Same buffer-then-write sequence as the XAdES branch, using the ETSI library to
    			// extract the encapsulated content.
    			try {
    				UniETSI etsi = UniETSIFactory.getInstance();

    				signatureStream = new FileInputStream(signatureFile);
    				tmpOutputStream = new ByteArrayOutputStream();
    				etsi.getContent(signatureStream, tmpOutputStream);

    				IOUtils.closeQuietly(signatureStream);

    				contentOutputStream = new FileOutputStream(outputFile);
    				IOUtils.write(tmpOutputStream.toByteArray(), contentOutputStream);

    				IOUtils.closeQuietly(contentOutputStream);

    				if(deleteOnExit) FileUtils.forceDeleteOnExit(outputFile);
    			} finally {
    				IOUtils.closeQuietly(signatureStream);
    				IOUtils.closeQuietly(tmpOutputStream);
    				IOUtils.closeQuietly(contentOutputStream);
    			}
    		}

    	} else {
    		// resourceId niepusty - wykorzystuje UniXAdES.getContent(InputStream, String, String, OutputStream)
			FileInputStream signatureStream = null;
			ByteArrayOutputStream tmpOutputStream = null;
			FileOutputStream contentOutputStream = null;
			try {
				UniXAdES xades = UniXAdESFactory.getInstance();

				signatureStream = new FileInputStream(signatureFile);
				// This first pass only finds the id of the first signature; the stream is
				// consumed, so the file is reopened before extracting content.
				List<SignatureInfo> signatureInfos = xades.getSignatures(signatureStream);
				// An empty list is reported as IllegalStateException, not IOException, so callers
				// catching only the declared exceptions will not catch it.
				if(signatureInfos.size() < 1) throw new IllegalStateException("There are no "
						+ "signatures in file: "+signatureFile.getAbsolutePath());
				
				IOUtils.closeQuietly(signatureStream);

				signatureStream = new FileInputStream(signatureFile);
				tmpOutputStream = new ByteArrayOutputStream();
				// Content is taken from the first signature only, choosing the reference whose
				// identifier matches resourceId.
				xades.getContent(signatureStream, signatureInfos.get(0).getId(), resourceId, tmpOutputStream);

				IOUtils.closeQuietly(signatureStream);

				contentOutputStream = new FileOutputStream(outputFile);
				IOUtils.write(tmpOutputStream.toByteArray(), contentOutputStream);

				IOUtils.closeQuietly(contentOutputStream);

				if(deleteOnExit) FileUtils.forceDeleteOnExit(outputFile);
			} finally {
				IOUtils.closeQuietly(signatureStream);
				IOUtils.closeQuietly(tmpOutputStream);
				IOUtils.closeQuietly(contentOutputStream);
			}
    	}
		
    }
    
}
