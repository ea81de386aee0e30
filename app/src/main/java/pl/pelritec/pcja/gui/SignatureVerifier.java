/*
 * Verifies every signature in a signature file, whether it is ETSI, XAdES or PDF, and records the
 * outcome on the file and in a shared ResultCounter. verify is the entry point. It counts the file
 * and opens a Crypto session only when timestamp requests must be signed. It then gives one fresh
 * VerifyProperties to all three engines and hands off to the method for the file's format. Each
 * format method reads the signature ids, including countersignatures, through collectSignatureIds.
 * It then runs validate followed by verify for each id and files the result as success, negative
 * or incomplete. The XAdES and ETSI paths can first export the enveloped content to a file picked
 * by chooseExportFile, and they may rewrite the signature file with the extended output of
 * verification. selectSigningKey supplies the certificate and private key used to sign timestamp
 * requests.
 */
package pl.pelritec.pcja.gui;

import be.cardon.cryptoapi.provider.CryptoAPIPrivateKey;
import be.cardon.nativecall.cryptoapi.CryptoAPIException;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.exceptions.OperationCancelledException;
import pl.pelritec.pcja.keys.CertificateKeyHolder;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.etsi.ValidationDataFormat;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.table.FileToVerify;
import pl.pelritec.swing.table.SignatureVerificationReport;
import pl.pelritec.swing.table.SingleVerificationStatus;

public class SignatureVerifier {
	private static final Logger log = LoggerFactory.getLogger(SignatureVerifier.class);
	/**
	 * Messages come from this bundle; getString throws MissingResourceException when a key is
	 * absent, and verify's catch block would receive that exception.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	
	/**
	 * The total is incremented before any work. Success or failed is incremented later, by a
	 * format method or by the catch block below. If key selection returns false or the format is
	 * unrecognised, only the total grows.
	 */
	public static void verify(FileToVerify fileToVerify, ResultCounter resultCounter, UserConfiguration config){
		log.debug("Rozpoczynanie weryfikacji pliku: " + fileToVerify);
		
		resultCounter.incrementTotal();
		
		Crypto crypto = null;
        try{
        	UniXAdES xades = UniXAdESFactory.getInstance();
        	UniETSI etsi = UniETSIFactory.getInstance();
        	UniPDF pdf = UniPDFFactory.getInstance();

        	// These are the same two conditions under which configureVerifyProperties calls
        	// selectSigningKey. So crypto is non-null exactly when a signing key for timestamp
        	// requests will be requested.
        	if(config.getVerifyType() != SignatureUtils.VerifyType.BES && config.getSignTimestampRequest()){
        	    crypto = new Crypto(config.getPkcs11Enabled(), config.getCryptoApiEnabled());
        	}
    		
        	// False means selectSigningKey has already shown a cancel or error dialog, so this
        	// returns without another message; the finally block still logs out the session.
        	boolean ok = configureVerifyProperties(crypto, xades, etsi, pdf,config);
        	if(false == ok){
        		return;
        	}
        	
        	//switch dla odpowiednir formatu
        	SignatureUtils.SignFormat type = fileToVerify.getSignatureType();
        	// ETSI and XAdES each convert the configured verify type into their own engine's
        	// ValidationDataFormat enum, while the PDF engine takes no level argument.
        	switch(type){
        		case ETSI:
        			ValidationDataFormat vType = SignatureUtils.convertToETSIValidationDataFormat(config.getVerifyType());
        			log.debug("Typ weryfikacji: " + vType);
        			verifyEtsi(etsi, fileToVerify, vType, resultCounter,config);
        			break;
        		case XADES:
        			pl.pelritec.procertum.xades.ValidationDataFormat  vType1 = SignatureUtils.convertToXAdESValidationDataFormat(config.getVerifyType());
        			log.debug("Typ weryfikacji: " + vType1);
        			verifyXAdES(xades, fileToVerify, vType1, resultCounter,config);
        			break;
        		case PDF:
        			log.debug("Typ weryfikacji: PDF");
        			verifyPdf(pdf,fileToVerify,resultCounter,config);
        			break;
        		default:        		    
        		    Dialogs.getInstance().showErrorDialog(bundle.getString("VerifyPanel.verify.incorrectSignFormat"));
        		    break;
        	}
        	
        } catch(Throwable fatal){
        	log.error("Wystapił błąd podczas weryfikacji", fatal);
        	Dialogs.getInstance().showErrorDialog(
        			bundle.getString("Wystapił błąd podczas weryfikacji"), fatal);
        	fileToVerify.setErrorMessage(FaultUtils.getFaultString(fatal));
        	resultCounter.incrementFailed();
        	return;
        } finally {
            // Logout happens in finally, so the session opened above is closed whether
            // verification returned early, finished or threw. A logout failure is only logged, so
            // it cannot replace the verification outcome.
            if(crypto != null){
            	try {
                    crypto.logout();                    
                } catch (Exception e) {
                    log.warn("", e);
                }
            }
        }
        
        log.debug("Plik został zweryfikowany: " + fileToVerify);
	}
    
    /**
     * Each signature gets a fresh stream from the start of the file for each of two engine calls,
     * validate and then verify, after one more stream has been used for id collection. A signature
     * counts as success only if both calls pass.
     */
    private static void verifyPdf(UniPDF pdf, FileToVerify fileToVerify, ResultCounter resultCounter, UserConfiguration config) throws FileNotFoundException, IOException, PKIException, OperationCancelledException{   	
    	Map<String, X509Certificate> ids = null;
    	SignatureVerificationReport report = new SignatureVerificationReport();
    	int successCount = 0;
    	int negativeCount = 0;
    	int incompleteCount = 0;
    	int allCount = 0;
        
        FileInputStream signatureStream = null;
        // The file starts out marked as processed but not OK. If an exception escapes before the
        // summary at the end, these values stay, and verify's catch adds the error message.
        fileToVerify.setVerified(true);
    	fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.notVerified"));
    	fileToVerify.setOk(false);
    	
    	
    	try{
			//krok1. Pobranie id podpisu
			signatureStream = new FileInputStream(fileToVerify);
			ids = collectSignatureIds(signatureStream, SignatureUtils.SignFormat.PDF);
    	} finally {
    		IOUtils.closeQuietly(signatureStream);
    	}
    	
    	// Iteration follows LinkedHashMap insertion order: each top-level signature, followed
    	// depth-first by its countersignatures.
    	Iterator<Map.Entry<String,X509Certificate>> iterator = ids.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String,X509Certificate> entry = iterator.next(); 
			X509Certificate cert = entry.getValue();
			String id = entry.getKey();
			
			log.debug("Weryfikacja podpisu o ID = " + entry.getKey());
			
			SingleVerificationStatus status = new SingleVerificationStatus(cert);
			try{
				//-1. Walidacja
				signatureStream = new FileInputStream(fileToVerify);
				try{
					log.debug("Walidacja podpisu");
					pdf.validate(signatureStream, id);
					log.debug("Walidacja podpisu zakończona");
					// Incomplete is a provisional state here. It is upgraded to success only after
					// verify passes below; otherwise the verify catch decides between incomplete
					// and negative.
					status.setVerifiedIncomplete(true);
				} catch(Exception e){
					log.error("Błąd podczas walidacji podpisu", e);
					status.setVerifiedNegatively(true);
					status.setErrorMessage(FaultUtils.getFaultString(e));
					report.addStatus(status);
					continue;
				} finally {
					IOUtils.closeQuietly(signatureStream);
				}
				
				//0. Weryfikacja
				try{
					signatureStream = new FileInputStream(fileToVerify);				
					log.debug("Weryfikacja podpisu");
					if(config.getRequiredQualified()){
						pdf.verifyQualified(signatureStream, id);
					} else {
						pdf.verify(signatureStream, id);
					}
					log.debug("Weryfikacja podpisu zakończona");
				} catch(PKIException e){
					log.error("Błąd podczas weryfikacji podpisu", e);
					status.setErrorMessage(FaultUtils.getFaultString(e));	
					if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode()) ||
					   PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())){
					    status.setVerifiedIncomplete(true);
					} else{
					    status.setVerifiedNegatively(true);
					} 
					
					report.addStatus(status);
					continue;
				} finally {
					IOUtils.closeQuietly(signatureStream);
				}
				
				status.setVerifiedSuccessfully(true);
				report.addStatus(status);
			} finally {
				IOUtils.closeQuietly(signatureStream);
				//zliczenie wyniku weryfikacji podpisu
				if(status.isVerifiedSuccessfully()){
					successCount++;
				} else if(status.isVerifiedNegatively()){
					negativeCount++;
				} else if(status.isVerifiedIncomplete()){
					incompleteCount++;
				} else {
					throw new IllegalStateException(bundle.getString("Plik nie został poprawnie przetworzony"));
				}
				allCount++;
			}
		}
		
		
		// The file is OK only when every signature succeeded. For example, 2 successes out of 3
		// signatures, the third incomplete, gives 2 ≠ 3 and counts the file as failed. A file with
		// no signatures gives 0 == 0 and counts as success.
		if(successCount == allCount){
			resultCounter.incrementSuccess();
			fileToVerify.setOk(true);
			fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verified"));
		} else {			
			resultCounter.incrementFailed();
			fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
		}
		log.debug(report.toString());
		
		// The full per-signature report is stored even on success, so the detail is available for
		// every file.
		fileToVerify.setErrorMessage(report.toString());
    }
    
    /**
     * Has the same validate, verify and count cycle as verifyPdf, with three extra parts. Before
     * verification, enveloped content may be exported. The signed data is supplied differently for
     * internal, external and detached content. Above the basic XADES level, the extended signature
     * produced by verify is written back over the signature file.
     */
    private static void verifyXAdES(UniXAdES xades, FileToVerify fileToVerify, pl.pelritec.procertum.xades.ValidationDataFormat type, ResultCounter resultCounter, UserConfiguration config) throws FileNotFoundException, IOException, PKIException, OperationCancelledException{
        ByteArrayOutputStream verifiedSignatureOutputStream = null;
    	
        FileInputStream signatureStream = null;
        FileInputStream detachedDataStream = null;
        FileOutputStream contentOutputStream = null;
        FileOutputStream os = null;
        
        fileToVerify.setVerified(true);
    	fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.notVerified"));
    	fileToVerify.setOk(false);
    	
    	Map<String, X509Certificate> ids = null;
    	SignatureVerificationReport report = new SignatureVerificationReport();
    	int successCount = 0;
    	int negativeCount = 0;
    	int incompleteCount = 0;
    	int allCount = 0;

    	// Only ENVELOPING signatures are exported here, and only when export after verify is
    	// enabled; a MIXED signature only produces a warning, and any other type skips this step.
    	try{
    		//Export podpisu wewnetrznego
			if(fileToVerify.getSignatureContentType().equals(SignatureUtils.SignType.ENVELOPING) && config.getExportDataAfterVerify())
			{
			    log.debug("Podpis wewnętrzny. Wybrano eksportowanie danych z podpisu wewnętrznego");
			    File file = null, tmpFile = null;
				try{
				    file = chooseExportFile(config, fileToVerify);
				    if (!file.exists()) {
				        fileToVerify.exportSignatureContent(file);
				    }
				    else {
                        // When the target already exists, the content goes to "<target>.tmp" and
                        // replaceFile moves it over the target. For example, an existing "doc.pdf"
                        // is written as "doc.pdf.tmp" and then moved. The finally block deletes
                        // any leftover temporary file; it is a no-op when tmpFile is null.
                        tmpFile = new File(file.getPath() + ".tmp");
				        fileToVerify.exportSignatureContent(tmpFile);
				        replaceFile(tmpFile, file);
				    }
				    fileToVerify.setSignedDocumentFile(file);				    
				} catch(PKIException e){
					if(e.getErrorCode().equals(PKIErrorCode.UNSUPPORTED_SIGNATURE)){
						showExportNotAvailableWarning();
					} else {
						throw e;
					}
				} catch(OperationCancelledException e){
					log.info("Operacja wypakowania dokumentu z podpisu anulowana przez użytkownika");
					if(e.isForAll()){
					}
				} finally {
				    FileUtils.deleteQuietly(tmpFile);
				}
			} else if(fileToVerify.getSignatureContentType().equals(SignatureUtils.SignType.MIXED) && config.getExportDataAfterVerify())
			{
				// Only the first SignatureInfo is inspected, so this expects the file to report at
				// least one signature.
				boolean hasEnvelopingReferences = UniXAdESUtils.hasEnvelopingReference(fileToVerify.getSignatureInfos().get(0));
				if(hasEnvelopingReferences){
					showExportNotAvailableWarning();
				}
			}
		} finally {
			IOUtils.closeQuietly(signatureStream);
			IOUtils.closeQuietly(detachedDataStream);
			IOUtils.closeQuietly(verifiedSignatureOutputStream);
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(contentOutputStream);
		}
		
		// Ids are collected after the export step, from the signature file as it is on disk at
		// that point.
		try{
			//krok1. Pobranie id podpisu
			signatureStream = new FileInputStream(fileToVerify);
			ids = collectSignatureIds(signatureStream, SignatureUtils.SignFormat.XADES);
		} finally {
			IOUtils.closeQuietly(signatureStream);
		}
		
		Iterator<Map.Entry<String,X509Certificate>> iterator = ids.entrySet().iterator();
		while(iterator.hasNext()){			
			// A new buffer per signature keeps one signature's extended output separate from the
			// next.
			verifiedSignatureOutputStream = new ByteArrayOutputStream();
			
			Map.Entry<String,X509Certificate> entry = iterator.next(); 
			X509Certificate cert = entry.getValue();
			String id = entry.getKey();
			
			log.debug("Weryfikacja podpisu o ID = " + entry.getKey());
			
			SingleVerificationStatus status = new SingleVerificationStatus(cert);
			
			//Wstaw weryfikacje dla BES/XLong
			if(type.getLevel() > pl.pelritec.procertum.xades.ValidationDataFormat.XADES_X_LONG.getLevel())
			{
				throw new IllegalStateException("Nieobsługiwany format podpisu XAdES");
			} 
			try{
				// There are three ways to supply the signed data. Internal content travels inside
				// the signature. External content is read from the signed document file. Any other
				// content is detached XML whose references are resolved relative to the
				// signature's directory when there is one.
				if(fileToVerify.getSignatureContentType().isInternal())
				{
					//-1. Walidacja
					signatureStream = new FileInputStream(fileToVerify);
					try{
						log.debug("Walidacja podpisu");
						xades.validate(id, signatureStream);
						log.debug("Walidacja podpisu zakończona");
						status.setVerifiedIncomplete(true);
					} catch(Exception e){
						log.error("Błąd podczas walidacji podpisu", e);
						status.setVerifiedNegatively(true);
						status.setErrorMessage(FaultUtils.getFaultString(e));
						report.addStatus(status);
						fileToVerify.setVerificationStatus(status);
						continue;
					} finally {
						IOUtils.closeQuietly(signatureStream);
					}
					//0. Weryfikacja
					try{
						signatureStream = new FileInputStream(fileToVerify);
						log.debug("Weryfikacja podpisu");
						if(config.getRequiredQualified())
						{
						    xades.verifyQualified(id, signatureStream, type, verifiedSignatureOutputStream);
						} else
						{
						    xades.verify(id, signatureStream, type, verifiedSignatureOutputStream);
						}
						log.debug("Weryfikacja podpisu zakończona");
					} catch(PKIException e){
						log.error("Błąd podczas weryfikacji podpisu", e);
						status.setErrorMessage(FaultUtils.getFaultString(e));	
						if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode()) ||
						   PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())){
						    status.setVerifiedIncomplete(true);
						} else{
						    status.setVerifiedNegatively(true);
						}
						report.addStatus(status);
						fileToVerify.setVerificationStatus(status);
						continue;
					} finally {
						IOUtils.closeQuietly(signatureStream);
					}
				} else if(fileToVerify.getSignatureContentType().isExternal())
				{
					//pobranie pliku podpisywanego
					File signedDocumentFile = fileToVerify.getSignedDocumentFile();
					// The signed document file is wrapped as the only reference data source, and
					// the same instance serves both validate and verify.
					FileReferenceDataSource frds = new FileReferenceDataSource("", signedDocumentFile);
					log.debug("Podpisywany plik: " + signedDocumentFile);
					//-1. Walidacja
					signatureStream = new FileInputStream(fileToVerify);
					try{
						log.debug("Walidacja podpisu");
						xades.validate(id, signatureStream,
								new ReferenceDataSource[] {
							frds
						});
						log.debug("Walidacja podpisu zakończona");
						status.setVerifiedIncomplete(true);
					} catch(Exception e){
						log.error("Błąd podczas walidacji podpisu", e);
						status.setVerifiedNegatively(true);
						status.setErrorMessage(FaultUtils.getFaultString(e));
						report.addStatus(status);
						fileToVerify.setVerificationStatus(status);
						continue;
					} finally {
						IOUtils.closeQuietly(signatureStream);
					}
					//0. Weryfikacja
					try{
						signatureStream = new FileInputStream(fileToVerify);					
						log.debug("Weryfikacja podpisu");
						if(config.getRequiredQualified())
						{
							xades.verifyQualified(id, signatureStream, type, verifiedSignatureOutputStream,
									new ReferenceDataSource[] 
									{  frds 	});
						} else
						{
							xades.verify(id, signatureStream, type, verifiedSignatureOutputStream,
									new ReferenceDataSource[]{ frds });
						}
						log.debug("Weryfikacja podpisu zakończona");
					} catch(PKIException e){
						log.error("Błąd podczas weryfikacji podpisu", e);
						status.setErrorMessage(FaultUtils.getFaultString(e));	
						if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode()) ||
						   PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())){
						    status.setVerifiedIncomplete(true);
						} else{
						    status.setVerifiedNegatively(true);
						}
						report.addStatus(status);
						fileToVerify.setVerificationStatus(status);
						continue;
					} finally {
						IOUtils.closeQuietly(signatureStream);
					}
				} else
				{
					/* Podpis XML detached */
					
					String baseDir = fileToVerify.getParent();
					/* Walidacja i weryfikacja */
					//1. Walidacja
					signatureStream = new FileInputStream(fileToVerify);
					try{
						log.debug("Walidacja podpisu");
						if(baseDir != null)
						{
							log.debug("Walidacja z uwzględnieniem baseDir podpisu: "+id);
							xades.validate(id, signatureStream, baseDir);
						}
						else
						{
							log.debug("Walidacja bez baseDir podpisu: "+id);
							xades.validate(id, signatureStream);
						}
						log.debug("Walidacja podpisu zakończona");
						status.setVerifiedIncomplete(true);
					} catch(Exception e){
						log.error("Błąd podczas walidacji podpisu", e);
						status.setVerifiedNegatively(true);
						status.setErrorMessage(FaultUtils.getFaultString(e));
						report.addStatus(status);
						fileToVerify.setVerificationStatus(status);
						continue;
					} finally {
						IOUtils.closeQuietly(signatureStream);
					}
					
					//2. Weryfikacja
					try{
						signatureStream = new FileInputStream(fileToVerify);
						log.debug("Weryfikacja podpisu");
						if(config.getRequiredQualified())
						{
							if(baseDir != null)
							{
								log.debug("Weryfikacja z uwzględnieniem baseDir podpisu kwalifikowanego: "+id);
								xades.verifyQualified(id, signatureStream, baseDir, type, verifiedSignatureOutputStream);
							}
							else
							{
								log.debug("Weryfikacja bez baseDir podpisu kwalifikowanego: "+id);
								xades.verifyQualified(id, signatureStream, type, verifiedSignatureOutputStream);
							}
						}
						else
						{
							if(baseDir != null)
							{
								log.debug("Weryfikacja z uwzględnieniem baseDir podpisu: "+id);
								xades.verify(id, signatureStream, baseDir, type, verifiedSignatureOutputStream);
							}
							else
							{
								log.debug("Weryfikacja bez baseDir podpisu: "+id);
								xades.verify(id, signatureStream, type, verifiedSignatureOutputStream);
							}
						}					
						log.debug("Weryfikacja podpisu zakończona");
					} catch(PKIException e){
						log.error("Błąd podczas weryfikacji podpisu", e);
						status.setErrorMessage(FaultUtils.getFaultString(e));
						
						if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode()) ||
						   PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode()) ||
						   PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode()) || 
						   PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())){
						    status.setVerifiedIncomplete(true);
						} else{
						    status.setVerifiedNegatively(true);
						}
						report.addStatus(status);
						fileToVerify.setVerificationStatus(status);
						continue;
					} finally {
						IOUtils.closeQuietly(signatureStream);
					}
				}
				
				// Only levels above plain XADES rewrite the signature file, replacing it with the
				// extended output of verify. Because this happens for each signature, later
				// signatures are validated and verified against the file as rewritten by earlier
				// ones.
				if(type.getLevel() > pl.pelritec.procertum.xades.ValidationDataFormat.XADES.getLevel())
				{
					FileUtils.writeByteArrayToFile(fileToVerify, verifiedSignatureOutputStream.toByteArray());
				}		
				status.setVerifiedSuccessfully(true);
				report.addStatus(status);
				fileToVerify.setVerificationStatus(status);
			} finally {
				IOUtils.closeQuietly(signatureStream);
				IOUtils.closeQuietly(verifiedSignatureOutputStream);
				IOUtils.closeQuietly(detachedDataStream);
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(contentOutputStream);
				//zliczenie wyniku weryfikacji podpisu
				if(status.isVerifiedSuccessfully()){
					successCount++;
				} else if(status.isVerifiedNegatively()){
					negativeCount++;
				} else if(status.isVerifiedIncomplete()){
					incompleteCount++;
				} else {
					throw new IllegalStateException(bundle.getString("Plik nie został poprawnie przetworzony"));
				}
				allCount++;
			}
		}
		
		// Same rule as for PDF: the file is OK only when the success count equals the number of
		// signatures, so zero signatures also yields OK.
		if(successCount == allCount){
			resultCounter.incrementSuccess();
			fileToVerify.setOk(true);
			fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verified"));
		} else {			
			resultCounter.incrementFailed();
			fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
		}
		log.debug(report.toString());
		fileToVerify.setErrorMessage(report.toString());
    }
    
    /**
     * Shows a warning with a checkbox in a dialog made by JOptionPane.createDialog, which is
     * modal. setVisible therefore blocks until the user closes it, and the checkbox state can be
     * read afterwards.
     */
    private static void showExportNotAvailableWarning(){
		JOptionPane optionPane = new JOptionPane();
		JCheckBox checkBox = new JCheckBox(bundle.getString("Zastosuj dla wszystkich"));
		Object[] msg = new Object[]{bundle.getString("PkiUtils.exportNotAvailableWarning"), checkBox};
		optionPane.setMessage(msg); 
		optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
		JDialog dialog = optionPane.createDialog(Dialogs.getInstance().getGlobalParent(), bundle.getString("Ostrzeżenie")); 
		dialog.setVisible(true); 
		
		if(checkBox.isSelected()){
		}
	}
    
	/**
	 * Has the same validate, verify and count cycle as the other formats. Export applies to every
	 * internal content type, not only ENVELOPING. Each signature's verify output goes to a
	 * temporary file that replaces the signature file when its content differs.
	 */
	private static void verifyEtsi(UniETSI etsi,  FileToVerify fileToVerify, ValidationDataFormat type, ResultCounter resultCounter, UserConfiguration config) throws FileNotFoundException, UniETSIException, IOException, PKIException, OperationCancelledException{
    	
        FileInputStream signatureStream = null;
        FileInputStream isExplicitData = null;
        FileOutputStream verifiedSignatureStream = null;
        
        FileOutputStream os = null;
        FileOutputStream contentOutputStream = null;

        fileToVerify.setVerified(true);
    	fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.notVerified"));
    	fileToVerify.setOk(false);

    	Map<String, X509Certificate> ids = null;
    	SignatureVerificationReport report = new SignatureVerificationReport();
    	int successCount = 0;
    	int negativeCount = 0;
    	int incompleteCount = 0;
    	int allCount = 0;
    	
    	try{
            //Export podpisu wewnetrznego
        	if(fileToVerify.getSignatureContentType().isInternal() && config.getExportDataAfterVerify())
			{
        	    log.debug("Podpis wewnętrzny. Wybrano eksportowanie danych z podpisu wewnętrznego");
	            File file = null, tmpFile = null;
				try{
                    file = chooseExportFile(config, fileToVerify);
                    if (!file.exists()) {
                        fileToVerify.exportSignatureContent(file);
                    }
                    else {
                        tmpFile = new File(file.getPath() + ".tmp");
                        fileToVerify.exportSignatureContent(tmpFile);
                        replaceFile(tmpFile, file);
                    }
                    fileToVerify.setSignedDocumentFile(file);                    
				} catch(PKIException e){
					if(e.getErrorCode().equals(PKIErrorCode.UNSUPPORTED_SIGNATURE)){
						showExportNotAvailableWarning();
					} else {
						throw e;
					}
				} catch(OperationCancelledException e){
					log.info("Operacja wypakowania dokumentu z podpisu anulowana przez użytkownika");
					if(e.isForAll()){
					}
				} finally {
	                FileUtils.deleteQuietly(tmpFile);
				}
			}
    	} finally{
    		IOUtils.closeQuietly(signatureStream);
    		IOUtils.closeQuietly(isExplicitData);
    		IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(contentOutputStream);
    	}
		
		try{
			//krok1. Pobranie id podpisu
			signatureStream = new FileInputStream(fileToVerify);
			ids = collectSignatureIds(signatureStream, SignatureUtils.SignFormat.ETSI);
		} finally {
			IOUtils.closeQuietly(signatureStream);
		}
		
		Iterator<Map.Entry<String,X509Certificate>> iterator = ids.entrySet().iterator();
		while(iterator.hasNext()){		
			//Stworzenie pliku tymczasowego
			File verifiedSignatureFile = createVerifiedFile(fileToVerify);
			verifiedSignatureStream = new FileOutputStream(verifiedSignatureFile);
			Map.Entry<String,X509Certificate> entry = iterator.next(); 
			X509Certificate cert = entry.getValue();
			String id = entry.getKey();
			
			log.debug("Weryfikacja podpisu o ID = " + entry.getKey());
			
			SingleVerificationStatus status = new SingleVerificationStatus(cert);
			try{
				//-1. Walidacja
				signatureStream = new FileInputStream(fileToVerify);
				// For external signatures the signed document is passed as explicit data.
				// Otherwise isExplicitData is never assigned and the engine receives null.
				if(fileToVerify.getSignatureContentType().isExternal()){
					isExplicitData = new FileInputStream(fileToVerify.getSignedDocumentFile());
				}
				try{
					log.debug("Walidacja podpisu");
					etsi.validate(signatureStream, id, isExplicitData);
					log.debug("Walidacja podpisu zakończona");
					status.setVerifiedIncomplete(true);
				} catch(Exception e){
					log.error("Błąd podczas walidacji podpisu", e);
					status.setVerifiedNegatively(true);
					status.setErrorMessage(FaultUtils.getFaultString(e));
					report.addStatus(status);
					continue;
				} finally {
					IOUtils.closeQuietly(signatureStream);
					IOUtils.closeQuietly(isExplicitData);
				}
				
				//0. Weryfikacja
				try{
					signatureStream = new FileInputStream(fileToVerify);
					if(fileToVerify.getSignatureContentType().isExternal()){
						isExplicitData = new FileInputStream(fileToVerify.getSignedDocumentFile());
					}
					
					log.debug("Weryfikacja podpisu");
					if(config.getRequiredQualified()){
						etsi.verifyQualified(signatureStream, id, isExplicitData, type, verifiedSignatureStream);
					} else {
						etsi.verify(signatureStream, id, isExplicitData, type, verifiedSignatureStream);
					}
					
					log.debug("Weryfikacja podpisu zakończona");
				} catch(PKIException e){
					log.error("Błąd podczas weryfikacji podpisu", e);
					status.setErrorMessage(FaultUtils.getFaultString(e));
					if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode()) ||
					   PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode()) ||
					   PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())){
					    status.setVerifiedIncomplete(true);
					} else{
					    status.setVerifiedNegatively(true);
					}
					report.addStatus(status);
					continue;
				} finally {
					// Closing verifiedSignatureStream here flushes the extended signature to the
					// temporary file before contentEquals compares it with the original.
					IOUtils.closeQuietly(signatureStream);
					IOUtils.closeQuietly(isExplicitData);
					IOUtils.closeQuietly(verifiedSignatureStream);
				}
				
				//zapisanie nowego pliku podpisu
				try{
					// When the output differs from the original, for example because validation
					// data was added, the original is deleted and replaced by the temporary file.
					// When the two are identical, only the temporary file is removed. A failure
					// here shows a dialog, but the signature is still counted as success.
					if(false == FileUtils.contentEquals(fileToVerify, verifiedSignatureFile)){
						FileUtils.deleteQuietly(fileToVerify);
						FileUtils.moveFile(verifiedSignatureFile, fileToVerify);				
					} else {
						FileUtils.deleteQuietly(verifiedSignatureFile);
					}
				} catch(IOException ex){
					log.error("Nie udało się zapisać nowego pliku podpisu", ex);
					Dialogs.getInstance().showErrorDialog(bundle.getString("VerifyPanel.verifyEtsi.signWriteError"), ex);
				}
				
				status.setVerifiedSuccessfully(true);
				report.addStatus(status);
			} finally {
				IOUtils.closeQuietly(signatureStream);
				IOUtils.closeQuietly(isExplicitData);
				IOUtils.closeQuietly(verifiedSignatureStream);
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(contentOutputStream);
				// This deletion covers the paths where verification failed or the move did not
				// happen; after a successful move the temporary file no longer exists, so nothing
				// is deleted.
				FileUtils.deleteQuietly(verifiedSignatureFile);
				//zliczenie wyniku weryfikacji podpisu
				if(status.isVerifiedSuccessfully()){
					successCount++;
				} else if(status.isVerifiedNegatively()){
					negativeCount++;
				} else if(status.isVerifiedIncomplete()){
					incompleteCount++;
				} else {
					throw new IllegalStateException(bundle.getString("Plik nie został poprawnie przetworzony"));
				}
				allCount++;
			}
		}
		
		
		if(successCount == allCount){
			resultCounter.incrementSuccess();
			fileToVerify.setOk(true);
			fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verified"));
		} else {			
			resultCounter.incrementFailed();
			fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
		}
		log.debug(report.toString());
		
		fileToVerify.setErrorMessage(report.toString());
	}

    /**
     * The target is deleted before the move, because FileUtils.moveFile fails when the destination
     * exists. Errors are reported in a dialog and not rethrown, so callers carry on as if the
     * export had worked.
     */
    private static void replaceFile(File tmpFile, File file) {
        try{
            FileUtils.deleteQuietly(file);
            FileUtils.moveFile(tmpFile, file);
        } catch(Exception e){
            String msg = String.format(bundle.getString("PkiUtils.exportFailed"), file);
            log.error(msg);
            Dialogs.getInstance().showErrorDialog(msg, e);
        }
    }
	
	/**
	 * The engine is chosen by format, and every format other than PDF and ETSI goes to XAdES. The
	 * caller owns the stream and closes it. The result maps each signature id to its signer
	 * certificate in the order found.
	 */
	public static Map<String, X509Certificate> collectSignatureIds(InputStream signature, SignatureUtils.SignFormat format) throws IOException, PKIException{
	    List<SignatureInfo> siList = null;
        if(format.equals(SignatureUtils.SignFormat.PDF)){
        	UniPDF pdf = UniPDFFactory.getInstance();
        	siList = pdf.getSignatures(signature);
        } else if(format.equals(SignatureUtils.SignFormat.ETSI)){
        	UniETSI etsi = UniETSIFactory.getInstance();
        	siList = etsi.getSignatures(signature);
        } else {
        	UniXAdES xades = UniXAdESFactory.getInstance();
        	siList = xades.getSignatures(signature);
        }
		
        LinkedHashMap<String, X509Certificate> ids = new LinkedHashMap<String, X509Certificate>();
        collectIds(siList, ids);
        
        return ids;
	}
	
	/**
	 * Walks signatures depth-first, adding each countersignature right after its parent. If an id
	 * appears twice, the later certificate replaces the earlier one, but the entry keeps its first
	 * position, because LinkedHashMap keeps insertion order on re-insertion.
	 */
	private static  void collectIds(List<SignatureInfo> siList, LinkedHashMap<String, X509Certificate> ids){
        for(SignatureInfo si : siList){
            ids.put(si.getId(), si.getCertificate());
            if(si.getCounterSignatures().size() > 0){
               collectIds(si.getCounterSignatures(),ids);
            }
        }
	}
	
	private static File createVerifiedFile(FileToVerify fileToVerify){
		// The temporary file first goes beside the signature, for example "/docs/a.p7s" gives
		// "/docs/a.p7s.tmp". If that cannot be created or written, it goes to java.io.tmpdir under
		// the same file name plus ".tmp".
		File verifiedSignatureFile = new File(fileToVerify.getPath() + ".tmp");
		if(false == canWriteFile(verifiedSignatureFile)){
			verifiedSignatureFile= new File(SystemUtils.JAVA_IO_TMPDIR, fileToVerify.getName()+".tmp");
		}
		
		return verifiedSignatureFile;
	}
    
    /**
     * The target is the signature's name without its last extension, placed in the signature's
     * directory or in the configured export directory. For example, "/x/doc.pdf.xades" gives
     * "/x/doc.pdf". The loop repeats until canWriteFile accepts a path, asking first with
     * OK/Cancel and then with a save-as dialog.
     */
    private static File chooseExportFile(UserConfiguration config, FileToVerify fileToVerify) throws OperationCancelledException{
        String baseDir = null;
        if(config.getExportDataToSignatureDir()){
            baseDir = fileToVerify.getParent();
        }
        else{
            baseDir = config.getExportDataSelectedDir();
        }
        
        File file = new File(FilenameUtils.concat(baseDir, FilenameUtils.removeExtension(fileToVerify.getName())));        

        while(false == canWriteFile(file)){
            log.error("Brak możliwości zapisu do pliku " + file.getPath());
            JOptionPane optionPane = new JOptionPane();
            Object[] msg = new Object[]{String.format(bundle.getString("PkiUtils.exportFailedError"), file.getPath())};
            optionPane.setMessage(msg); 
            optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
            optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
            JDialog dialog = optionPane.createDialog(Dialogs.getInstance().getGlobalParent(), bundle.getString("Ostrzeżenie")); 
            dialog.setVisible(true);
            Object value = optionPane.getValue();
            // zamkniecie okna bez wyboru traktowane jak anulowanie
            int choice = value instanceof Integer ? ((Integer)value).intValue() : JOptionPane.CLOSED_OPTION;                    
            if(choice != JOptionPane.OK_OPTION) throw new OperationCancelledException();

            // The path chosen in the save-as dialog goes back through the loop condition, so it is
            // checked for writability before it is accepted.
            file = Dialogs.getInstance().showSaveAsDialog(null, file.getName(), new AcceptAllFileFilter()); 
            if(file == null){
                throw new OperationCancelledException();
            }
        }        
        return file;
    }
    
    /**
     * For a missing file this creates an empty file, so a path that passes the check exists
     * afterwards. createNewFile returns false if another process created the file in between, and
     * any exception also gives false. For an existing file only the write permission is checked.
     */
    private static boolean canWriteFile(File file){
        if(false == file.exists()){
            try {
                boolean created = file.createNewFile();
                return created;
            } catch (Exception e) {
                return false;
            } 
        }
        else{
            return file.canWrite();
        }
    }
    
    
    /**
     * Czyszczenie cache kodu PIN.
     * @param privateKey klucz prywatny
     */
    public static void clearPinCache(PrivateKey privateKey) {
        // Only CryptoAPI keys carry a PIN cache here, so other key types are left alone. A failure
        // to flush is logged and not thrown.
        if (privateKey instanceof CryptoAPIPrivateKey) {
            CryptoAPIPrivateKey capiPrivateKey = (CryptoAPIPrivateKey) privateKey;
            try {
                capiPrivateKey.flushPinCache();
            }
            catch (CryptoAPIException e) {
                log.error(
                    "Nie udało się wyczyścić cache kodu PIN", e);
            }
        }
    }

	/**
	 * Builds a new property set on every call and gives the same instance to all three engines,
	 * replacing whatever they had before. With BES the set stays empty. Otherwise it holds the TSA
	 * address and the timestamp switch, plus the signer certificate and key when timestamp
	 * requests are signed. Returns false only when no key could be obtained.
	 */
	private static boolean configureVerifyProperties(Crypto crypto, UniXAdES xades, UniETSI etsi, UniPDF pdf, UserConfiguration config) throws FileNotFoundException, IOException, PKIException, ConfigurationException {
		
		VerifyProperties verifyProperties = new VerifyProperties();
		boolean signatureWithTimestamp = config.getVerifyType() != SignatureUtils.VerifyType.BES;

		if(signatureWithTimestamp) {
			String tsaURL = config.getSelectedTsaAddress();
			
			verifyProperties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", tsaURL);
		    
		    if(config.getSignTimestampRequest()){
		    	// Null is passed for the progress dialog, so selectSigningKey skips its finalStep
		    	// calls.
		    	CertificateKeyHolder clideCertificateAndKey = selectSigningKey(null, crypto,config);		   		    	

		        if(clideCertificateAndKey == null) return false; 				
		        /* przekazanie certyfikatu CLIDE Client. */
				verifyProperties.set("pl.pelritec.procertum.tst.clide.certificate", clideCertificateAndKey.getCertificateEntry().getCertificate());

				/* przekazanie klucza prywatnego CLIDE Client. */
				verifyProperties.set("pl.pelritec.procertum.tst.clide.privateKey", clideCertificateAndKey.getPrivateKey());
		    }
		    	
			/* uruchomienie mechanizmu pobierania znacznikow czasu */
			verifyProperties.setProperty("pdf.signature.use.timestamp", Boolean.TRUE.toString());	
		}

		xades.setVerifyProperties(verifyProperties);
		etsi.setVerifyProperties(verifyProperties);
		pdf.setVerifyProperties(verifyProperties);
		
		return true;
	}

    /**
     * Works in two phases. The first picks a certificate entry: the configured default timestamp
     * certificate if it is currently valid and found in crypto, otherwise the one the user chooses
     * through getClideCertificate. The second loads its private key. Every failure or cancel
     * closes the optional progress dialog, shows a message and returns null.
     */
    public static CertificateKeyHolder selectSigningKey(MultiInfoProgressDialog dialog, Crypto crypto, UserConfiguration config) {
        CertificateEntry certificateEntry = null;
        PrivateKey privateKey = null;
        Dialogs dialogs = Dialogs.getInstance();
        try {
            @SuppressWarnings("unused")
            String userSelectedDir = null;
			/* jeśli jest żądanie podpisu znacznika czasu */
            X509Certificate timestampCertificate = null;
            
            if((timestampCertificate = config.getDefaultTimestampCertificate()) != null){
                boolean certificateValid = false;
            	try{
                    // checkValidity compares against the current time. Either of the two caught
                    // exceptions leaves certificateValid false, and a warning follows.
                    timestampCertificate.checkValidity();
                    certificateValid = true;
            	} catch(CertificateExpiredException | CertificateNotYetValidException e){
            		//certyfikat poza okresem ważności
            	}	
            	
            	if(certificateValid){
                    try{
                    	certificateEntry = crypto.findCertificateEntry(timestampCertificate);
                    } catch (Exception e) {
                        log.error(
                            "Błąd podczas wyszukiwania obiektu powiązanego z certyfikatem", e);
                        JOptionPane.showMessageDialog(dialogs.getGlobalParent(), 
                                bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.message"), 
                                bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.title"), 
                                JOptionPane.WARNING_MESSAGE);
                    }            		
            	} else {
            		JOptionPane.showMessageDialog(dialogs.getGlobalParent(), 
                            bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.message"), 
                            bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.title"), 
                            JOptionPane.WARNING_MESSAGE);
            	}
            } else {
                dialogs.showInformationDialog(bundle.getString("SignPanel.signFiles.clideInfo"));
            }

            // Reached when there is no default certificate, it is outside its validity period, or
            // its lookup failed.
            if (certificateEntry == null) {
				/* zostanie wywołane okno wyboru obiektu crypto z certyfikatem
				 * podpisu CLIDE Client */
                certificateEntry = crypto.getClideCertificate();
            }

        }
        catch (OperationCancelledException ex) {
            log.debug("Operacja anulowana", ex);
            if(dialog != null){
                dialog.finalStep(bundle.getString("Kończenie operacji"));}
            dialogs.showOperationCanceledDialog();
            return null;
        } catch (Throwable e) {
            log.error("Błąd podczas wybierania certyfikatu dla CLIDE Client", e);
            if(dialog != null){
                dialog.finalStep(bundle.getString("Kończenie operacji"));}
            dialogs.showErrorDialog(e);
            return null;
        }

        /* ustawienie prywatnego klucza dla certyfikatu CLIDE Client. */
        try {
            privateKey = crypto.getPrivateKey(certificateEntry);
        }
        catch (OperationCancelledException ex) {
            log.debug("Operacja anulowana", ex);
            if(dialog != null){
                dialog.finalStep(bundle.getString("Kończenie operacji"));}
            dialogs.showOperationCanceledDialog();
            return null;
        } catch (IAIKPkcs11AuthenticationException e) {
            log.error(
                "Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego "
                        + "powiązanego z certyfikatem "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateEntry
                            .getCertificate()), e);
            if(dialog != null){
                dialog.finalStep(bundle.getString("Kończenie operacji"));}
            dialogs.showErrorDialog(e);
            return null;
        } catch (UnrecoverableKeyException e) {
            log.error(
                "Wystąpił błąd podczas pobierania klucza prywatnego powiązanego z certyfikatem "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateEntry
                            .getCertificate()), e);
            if(dialog != null){
                dialog.finalStep(bundle.getString("Kończenie operacji"));}
            String errorMessage =
                bundle.getString("SignPanel.signTimestampRequest."
                        + "errorWhileGettingPrivateKeyForSelectedCertificate");

            //Karta
            if (certificateEntry.getTokenInfo() != null) {
                dialogs.showErrorDialog(errorMessage, e);
            }
            //Magazyn windows
            else {
                dialogs.showErrorDialog(
                    errorMessage
                            + SystemUtils.LINE_SEPARATOR
                            + bundle.getString("SignPanel.signFiles.checkIsCardInReader")
                            + SystemUtils.LINE_SEPARATOR, e);
            }
            return null;
        } catch (Throwable e) {
            log.error("Błąd podczas pobierania klucza prywatnego", e);
            if(dialog != null){
                dialog.finalStep(bundle.getString("Kończenie operacji"));}
            dialogs.showErrorDialog(String.format(
                bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKey"),
                CertificateInfoUtil.getSubjectAndSerialNumberString(certificateEntry
                        .getCertificate())), e);
            return null;
        }

        // Both parts are non-null at this point, because every failing path above has returned.
        // configureVerifyProperties reads the certificate and the private key from this holder.
        return new CertificateKeyHolder(certificateEntry, privateKey);
    }
}
