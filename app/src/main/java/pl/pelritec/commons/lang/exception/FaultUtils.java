/*
 * Turns a throwable into a message for the user and can also show it in an error dialog. Every
 * public method ends in the four-argument processFault. That method takes the root cause and picks
 * localized bundle text by the cause's type; for PKCS#11 errors it also uses the error code or the
 * message text. It then prefixes the outer exception's message and the caller's message.
 * getFaultString only builds the text, while the showFault variants also open JErrorDialog.
 */
package pl.pelritec.commons.lang.exception;

import iaik.cms.CMSSignatureException;
import iaik.cms.InvalidContentHashException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.security.UnrecoverableKeyException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.etsi.UniETSIVerifyException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;

public class FaultUtils {

	private static final Logger log = LoggerFactory
			.getLogger(FaultUtils.class);

	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("pl/pelritec/commons/lang/Bundle");
	
	public static String getFaultString(Throwable t) {
		return processFault(null, t, false);
	}

	public static void showFault(String strMessage, Throwable t) {
		processFault(null, strMessage, t, true);
	}

	public static void showFault(Component parent, String strMessage, Throwable t) {
		processFault(parent, strMessage, t, true);
	}

	public static void showFault(Throwable t) {
		processFault(null, t, true);
	}

	public static void showFault(Component parent, Throwable t) {
		processFault(parent, null, t, true);
	}

	private static String processFault(String strMessage, Throwable t, boolean showFault) {
		return processFault(null, strMessage, t, showFault);
	}

			
	@SuppressWarnings("cast")
	private static String processFault(Component parent, String strMessage, Throwable t,
			boolean showFault) {

		// getRootCause returns null when t has no cause, so c falls back to t itself. The prefix
		// step below runs only when a distinct root exists.
		Throwable c = ExceptionUtils.getRootCause(t);

		StringBuilder faultString = new StringBuilder();

		if (c == null) {
			c = t;
		} else {
			// When a present outer message is not already part of a non-blank root message, the
			// outer message becomes the first line.
			if (StringUtils.isNotBlank(c.getMessage()) && t.getMessage() != null &&
				!StringUtils.contains(t.getMessage(), c.getMessage())) {
				faultString.insert(0, t.getMessage() + SystemUtils.LINE_SEPARATOR);
			}
		}

		// rethrow the root cause to dispatch on its type
		try {
			// Rethrowing lets the catch clauses do the type dispatch in order, so a subtype placed
			// after its supertype would never be reached. The last clause, for Throwable, takes
			// anything unmatched.
			throw c;
		} catch (FileNotFoundException e) {
			faultString.append(bundle.getString("FaultUtils.fileNotFound")
					+ ": " + e.getMessage());
		} catch (UnknownHostException e) {
			faultString.append(bundle.getString("FaultUtils.unknownHostName")
					+ ": " + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			faultString.append(bundle
					.getString("FaultUtils.unrecoverableKey"));
		} catch (InvalidContentHashException e) {
			faultString.append(bundle
					.getString("FaultUtils.incorrectDataHashValue"));
		} catch (CMSSignatureException e) {
			// The signer ID goes in parentheses. A wrapped exception is turned into text by a
			// recursive call that never shows a dialog.
			faultString
					.append(bundle.getString("FaultUtils.incorrectSign"));
			faultString.append(" (");
			faultString.append(e.getSignerID());
			faultString.append(")");
			Exception wrapped = e.getWrappedException();
			if (wrapped != null) {
				faultString
						.append(". " + processFault(null, wrapped, false));
			}
		} catch (IAIKPkcs11AuthenticationException e) {
			faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
		} catch (IAIKPkcs11Exception error) {
			processIAIKPkcs11Exception(error, faultString);
		} catch (PKCS11Exception error) {
			processPKCS11Exception(error, faultString);
		} catch (UniXAdESVerifyException error) {
			faultString.append(bundle
					.getString("FaultUtils.errorInXadesSign"));
			faultString.append(SystemUtils.LINE_SEPARATOR).append(
					c.getMessage());
		} catch (UniETSIVerifyException error) {
			faultString
					.append(bundle.getString("FaultUtils.errorInEtsiSign"));
			faultString.append(SystemUtils.LINE_SEPARATOR).append(
					c.getMessage());
		} catch (PKIException unie) {
			// The root message is used as it is. A null message is appended as the text "null".
			faultString.append(c.getMessage());

		} catch (OutOfMemoryError e) {
			faultString.append(bundle.getString("FaultUtils.lowMemory"));
		} catch (Throwable e) {
			faultString.append(c.getMessage());
		}

		// Inserted last at position 0, so the caller's text sits above the outer-exception line.
		// For example, "Save failed", then the outer message, then the mapped text.
		if (StringUtils.isNotBlank(strMessage)) {
			faultString.insert(0, strMessage
					+ SystemUtils.LINE_SEPARATOR);
		}

		if (showFault) {
			// The dialog gets the original throwable t, not the root cause, along with the built
			// text.
			JErrorDialog.show(parent, 
					bundle.getString("FaultUtils.error"),
					faultString.toString(), t);
		}
		
		return faultString.toString();
	}

	/**
	 * Maps the numeric PKCS#11 error code to text. PIN_INCORRECT and PIN_LEN_RANGE share one
	 * bundle message, the two token codes use fixed Polish text outside the bundle, and any other
	 * code appends the exception's own message.
	 */
	private static void processPKCS11Exception(PKCS11Exception error,
			StringBuilder faultString) {
		if (error.getErrorCode() == PKCS11Constants.CKR_PIN_LOCKED) {
			faultString.append(bundle.getString("FaultUtils.PINBlocked"));
		} else if (error.getErrorCode() == PKCS11Constants.CKR_ARGUMENTS_BAD) {
			faultString.append(bundle.getString("FaultUtils.incorrectArgument"));
		} else if (error.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
			faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (error.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
			faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (error.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
			faultString.append("Brak karty w czytniku");
		} else if (error.getErrorCode() == PKCS11Constants.CKR_TOKEN_WRITE_PROTECTED) {
			faultString.append("Brak karty SAM w czytniku");
		} else {
			faultString.append(error.getMessage());
		}
	}

	/**
	 * Applies the same mapping as processPKCS11Exception, but by searching the message for the
	 * constant's name in this order, so a message naming two codes takes the first match.
	 * getMessage must not be null here, or the first contains call throws NullPointerException.
	 */
	private static void processIAIKPkcs11Exception(IAIKPkcs11Exception error,
			StringBuilder faultString) {
		if (error.getMessage().contains("CKR_PIN_LOCKED")) {
			faultString.append(bundle.getString("FaultUtils.PINBlocked"));
		} else if (error.getMessage().contains("CKR_ARGUMENTS_BAD")) {
			faultString.append(bundle.getString("FaultUtils.incorrectArgument"));
		} else if (error.getMessage().contains("CKR_PIN_INCORRECT")) {
			faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (error.getMessage().contains("CKR_PIN_LEN_RANGE")) {
			faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (error.getMessage().contains("CKR_TOKEN_NOT_PRESENT")) {
			faultString.append("Brak karty w czytniku");
		} else if (error.getMessage().contains("CKR_TOKEN_WRITE_PROTECTED")) {
			faultString.append("Brak karty SAM w czytniku");
		} else {
			faultString.append(error.getMessage());
		}
	}

}
