package pl.pelritec.procertum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.cmsenc.UniCMSEnc;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xmlenc.UniXMLEnc;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;

/**Klasa pomocnicza dla obslugi oraz przetwarzania kopert
 * 
 *
 */
public class EnvelopeUtils {
	
	private static final Logger log = LoggerFactory.getLogger(EnvelopeUtils.class);
	
	/**Enum dla typu koperty okreslajacego czy posiada dane zaszyfrowane w sobie czy posiada referencje na paczke szyfrogramow */
	public static enum EnvelopeType {
		INCLUSIVE, EXCLUSIVE, UNKNOWN;

		/**
		 * Only EXCLUSIVE counts as external. UNKNOWN is neither external nor internal.
		 */
		public boolean isExternal() {
			if (this.equals(EXCLUSIVE)) {
				return true;
			}
			return false;
		}

		public boolean isInternal() {
			if (this.equals(INCLUSIVE)) {
				return true;
			}
			return false;
		}
	}
	
	/**Enum ze wspieranymi formatami kopert */
	public static enum EnvelopeFormat {
		XML, CMS, UNKNOWN;

		public boolean isXml() {
			if (this.equals(XML)) {
				return true;
			}
			return false;
		}

		public boolean isBinary() {
			if (this.equals(CMS)) {
				return true;
			}
			return false;
		}
	}
	
		
	/**
	 * Index 0 of each cryptogram array is used to build the cryptogram file name. The envelope
	 * arrays only pick which parser is tried first.
	 */
	public static final String[] CMS_CRYPTOGRAM_FILE_EXTS = {"enc"};
	public static final String[] CMS_ENVELOPE_FILE_EXTS = {"env"};
	
	public static final String[] XML_CRYPTOGRAM_FILE_EXTS = {"xnc"};
	public static final String[] XML_ENVELOPE_FILE_EXTS = {"xnv"};	
	
	/**Zwraca info czy podane dane sa koperta w formacie XML
	 * 
	 * @param envelopeFile
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean isXmlEnvelope(File envelopeFile) throws FileNotFoundException, IOException{
		// A file counts as an XML envelope when the parser reads it without a PKIException; the
		// parse result is discarded. A missing file throws FileNotFoundException instead of
		// returning false.
		FileInputStream is = null;
		try{
			is = new FileInputStream(envelopeFile);
			UniXMLEnc xmlEnc = UniXMLEncFactory.getInstance();
			xmlEnc.getEncryptedDataElements(is);			
		} catch(PKIException ex){
			log.warn("Próba wczytania danych nie będących prawidłową kopertą XML", ex);
			return false;
		} finally{
			IOUtils.closeQuietly(is);
		}
		return true;
	}
	
	/**Zwraca info czy podane dane sa koperta w formacie CMS
	 * 
	 * @param envelopeFile
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean isCMSEnvelope(File envelopeFile) throws FileNotFoundException, IOException{
		FileInputStream is = null;
		try{
			is = new FileInputStream(envelopeFile);
			UniCMSEnc cmsEnc = UniCMSEnc.getInstance();
			cmsEnc.getEncryptedDataElements(is);			
		} catch(PKIException ex){
			log.warn("Próba wczytania danych nie będących prawidłową kopertą CMS", ex);
			return false;
		} finally{
			IOUtils.closeQuietly(is);
		}
		return true;
	}
	
	/**
	 * The extension decides the first parser to try, and the match is case-sensitive. For "a.xnv"
	 * that fails as XML, CMS is tried next. For "a.env" that fails as CMS, XML is tried next. At
	 * most two parses are made.
	 */
	public static EnvelopeFormat getEnvelopeFormat(File envelopeFile) throws FileNotFoundException, IOException{
		boolean isXML = false;
		boolean triedXML = false;
		boolean isCMS = false;
		boolean triedCMS = false;
		
		if (ArrayUtils.contains(XML_ENVELOPE_FILE_EXTS,
				FilenameUtils.getExtension(envelopeFile.getName()))) {
			isXML = isXmlEnvelope(envelopeFile);
			triedXML = true;
		}
		
		// Skipped once XML has succeeded, so a file is never reported as both formats.
		if (!isXML && ArrayUtils.contains(CMS_ENVELOPE_FILE_EXTS,
				FilenameUtils.getExtension(envelopeFile.getName()))) {
			isCMS = isCMSEnvelope(envelopeFile);
			triedCMS = true;
		}
		
		if(!isXML && !isCMS){
			if(!triedXML){
				isXML = isXmlEnvelope(envelopeFile);				
			}
			if(!isXML){
				if(!triedCMS){
					isCMS = isCMSEnvelope(envelopeFile);					
				}
			}
		}
		
		if(isXML){
			return EnvelopeFormat.XML;
		} else if(isCMS){
			return EnvelopeFormat.CMS;
		} else{
			return EnvelopeFormat.UNKNOWN;
		}				
	}
	
	/**Zwraca czy przekazana w parametrze koperta jest poprawna i okresla czy posiada dane zaszyfrowane wewtnetrznie (<code> EnvelopeType.INCLUSIVE </code>)
	 * czy przechowywane sa jako zewnetrzna paczka (<code> EnvelopeType.EXCLUSIVE </code>) 
	 * 
	 * @param envelopeFile
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static EnvelopeType getEnvelopeType(File envelopeFile) throws FileNotFoundException, IOException{			
		// Only the first EncryptedDataInfo decides the type, and an empty collection gives
		// UNKNOWN. Only PKIException is caught; IllegalArgumentException for an unknown format and
		// NotImplementedException still propagate.
		try{
			Collection<EncryptedDataInfo> dataInfos = getEncryptedDataInfo(envelopeFile);						
			for(EncryptedDataInfo dataInfo : dataInfos){
				if(dataInfo.isInclusive()){
					return EnvelopeType.INCLUSIVE;
				} else{
					return EnvelopeType.EXCLUSIVE;
				}				
			}
		} catch(PKIException ex){
			log.error("Próba wczytania danych nie będących prawidłową kopertą", ex);
			return  EnvelopeType.UNKNOWN;
		}
		return  EnvelopeType.UNKNOWN;
	}
	
	/**Zwraca szczegoly zaszyfrowanych danych znajdujacych sie w kopercie
	 * 
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws PKIException
	 */
	public static Collection<EncryptedDataInfo> getEncryptedDataInfo(File file) throws FileNotFoundException, IOException, PKIException{
		// The file is parsed once during format detection and again here. An UNKNOWN format throws
		// IllegalArgumentException, and more than one element throws NotImplementedException, so
		// callers get at most one element.
		Collection<EncryptedDataInfo> encryptedDataInfos = null;
		
		EnvelopeFormat format = getEnvelopeFormat(file);
		
		FileInputStream is  = null;
		try{
			switch(format){
			case CMS:
				is = new FileInputStream(file);
				UniCMSEnc cmsEnc = UniCMSEnc.getInstance();
				encryptedDataInfos = cmsEnc.getEncryptedDataElements(is);
				break;
			case XML:
				is = new FileInputStream(file);
				UniXMLEnc xmlEnc = UniXMLEncFactory.getInstance();
				encryptedDataInfos = xmlEnc.getEncryptedDataElements(is);
				break;		
			default:
				throw new IllegalArgumentException("Unknown envelope format");
			}
			
			if(encryptedDataInfos.size() > 1){
				throw new NotImplementedException("Handling many of EncryptedDataInfo objects in one document is't implemented");
			}
			
			return encryptedDataInfos;
		} finally{
			IOUtils.closeQuietly(is);
		}
	}
	
	/**Zwraca informacje o odbiorcach szyfrogramow*/
	public static Collection<EncryptedDataRecipientInfo> getDataRecipientsInfo(File envelopeFile) throws FileNotFoundException, IOException, PKIException{
		// Recipients of all data infos are concatenated. Because getEncryptedDataInfo allows at
		// most one element, this is the recipient list of that one element.
		List<EncryptedDataRecipientInfo> recipientsInfoList = new ArrayList<EncryptedDataRecipientInfo>();
		
		Collection<EncryptedDataInfo> encryptedDataInfos = getEncryptedDataInfo(envelopeFile);
		for(EncryptedDataInfo dataInfo : encryptedDataInfos){
			recipientsInfoList.addAll(dataInfo.getRecipientInfos());			
		}
		
		return recipientsInfoList;
	}
	
	/**Zwraca pliku z paczka szyfrogramow dotyczaca danej koperty.
	 * Jesli podany parametrem plik to koperta wewnetrzna to zwrocona zostanie wartosc <code> null </code>
	 * 
	 * @param envelopeFile
	 * @return plik szyfrogramu dla koperty
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File getCryptogramFileForEnvelope(File envelopeFile) throws FileNotFoundException, IOException{
		
			// The cryptogram path is the absolute envelope path with its extension replaced:
			// "/d/x.xnv" becomes "/d/x.xnc" and "/d/x.env" becomes "/d/x.enc". Returns null for an
			// internal or unknown envelope, and when the cryptogram file is missing or is a
			// directory.
			EnvelopeType type = getEnvelopeType(envelopeFile);
			if(type.isExternal()){
				String cryptogramPath = envelopeFile.getPath();
				
				EnvelopeFormat format = getEnvelopeFormat(envelopeFile);
				if(format.equals(EnvelopeFormat.XML)){
					cryptogramPath = FilenameUtils.removeExtension(envelopeFile.getAbsolutePath()) + "." + XML_CRYPTOGRAM_FILE_EXTS[0];
				} else if(format.equals(EnvelopeFormat.CMS)){
					cryptogramPath = FilenameUtils.removeExtension(envelopeFile.getAbsolutePath()) + "." + CMS_CRYPTOGRAM_FILE_EXTS[0];
				} else{
					throw new IllegalArgumentException("Unknown envelope format");
				}
				
				File cryptogramFile = new File(cryptogramPath);
				if(cryptogramFile.exists() && cryptogramFile.isFile()){
					return cryptogramFile;
				}
				
				return null;
			} else{
				return null;
			}
	}
	
	
	public static String[] getEnvelopeFileExtenstions(){
		// Returns a new array with the XML extensions first, then CMS: {"xnv", "env"}.
		return (String[])ArrayUtils.addAll(XML_ENVELOPE_FILE_EXTS, CMS_ENVELOPE_FILE_EXTS);
	}
	
	
	public static String[] getCryptogramFileExtenstions(){
		// Returns a new array with the XML extensions first, then CMS: {"xnc", "enc"}.
		return (String[])ArrayUtils.addAll(XML_CRYPTOGRAM_FILE_EXTS, CMS_CRYPTOGRAM_FILE_EXTS);
	}
}
