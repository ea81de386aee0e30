package pl.pelritec.procertum.util;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;

public abstract class SignatureAttrSupport<T> {
	
	
	private static final Logger log = LoggerFactory.getLogger(SignatureAttrSupport.class);
	
	
	/**
	 * Subclasses must fill both sets before any check. An unset set makes the check fail with
	 * NullPointerException.
	 */
	protected Set<T> supportedSignedAttributes;
	
	protected Set<T> supportedUnsignedAttributes;
	
	
	  /**
	   * Sprawdza czy atrybuty podpisywane znajduja sie w okreslonym zbiorze atrybutow
	   * obslugiwanych
	   * 
	   * @param attrs sprawdzane atrybuty podpisywane
	   * @throws SignatureAttributeSupportException gdy ktorys z atrybutow nie jest obslugiwany
	   */	
	  public void checkSignedAttr(T... attrs) throws SignatureAttributeSupportException {
		  // The check stops at the first unsupported attribute, and later ones are not examined.
		  // With no arguments, it passes.
		  for (T attr : attrs) {
			  if (!supportedSignedAttributes.contains(attr)) {
			      log.warn("Sprawdzany atrybut podpisany jest nieobsługiwany ("+attr.toString()+")");
	    	      throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED, attr.toString());
			  } else {
				  // The guard skips building the message string when debug logging is off.
				  if (log.isDebugEnabled()) {  
					  log.debug("Sprawdzany atrybut podpisany jest obsługiwany ("+attr.toString()+")");
				  }
			  }
		  }	  
	  }	  
	 
	  /**
	   * Sprawdza czy atrybuty niepodpisywane znajduja sie w okreslonym zbiorze atrybutow
	   * obslugiwanych
	   * 
	   * @param attrs sprawdzane atrybuty niepodpisywane
	   * @throws SignatureAttributeSupportException gdy ktorys z atrybutow nie jest obslugiwany
	   */	  
	  public void checkUnsignedAttr(T... attrs) throws SignatureAttributeSupportException {
		  // This follows the same rules as checkSignedAttr but uses the unsigned set and the
		  // unsigned error code.
		  for (T attr : attrs) {
			  if (!supportedUnsignedAttributes.contains(attr)) {
			      log.warn("Sprawdzany atrybut niepodpisany jest nieobsługiwany ("+attr.toString()+")");
			      throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED, attr.toString());
			  } else if (log.isDebugEnabled()) {  
				  log.debug("Sprawdzany atrybut niepodpisany jest obsługiwany ("+attr.toString()+")");
			  }
		  }	  
	  }
	  
	
}
