package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa tworząca obiekt odpowiedniego weryfikatora na podstawie formatu danych walidacyjnych.
 * 
 */
class SignatureVerifierFactory {
    
    /**
     * Zwraca obiekt weryfikatora na podstawie formatu danych walidacyjnych.
     * 
     * @param format Rodzaj weryfikatora do zwrócenia. Obsługiwane wartości: 
     *       {@link ValidationDataFormat#XADES},  
     *       {@link ValidationDataFormat#XADES_T},
     *       {@link ValidationDataFormat#XADES_C},
     *       {@link ValidationDataFormat#XADES_X_TYPE_1},
     *       {@link ValidationDataFormat#XADES_X_TYPE_2},
     *       {@link ValidationDataFormat#XADES_X_LONG},
     *       {@link ValidationDataFormat#XADES_X_LONG_TYPE_1},
     *       {@link ValidationDataFormat#XADES_X_LONG_TYPE_2},
     *       {@link ValidationDataFormat#XADES_A}.
     *       Dla wartości null zwracany jest weryfikator integralności podpisu.
     * @param signature strumień zawierający plik XML z wynikiem podpisania.
     * @param verifyProperties Właściwości weryfikatora.
     * 
     * @return obiekt weryfikatora
     * @throws IOException
     * @throws PKIException
     */
    public static SignatureVerifier getInstance(ValidationDataFormat format, InputStream signature, VerifyProperties verifyProperties) throws IOException, PKIException {

        // A null format selects integrity verification of the signature alone, with no check of
        // any validation data format.
        if (null == format) {
            return new IntegrityVerifier(signature, verifyProperties);
        }

        // All listed XAdES formats share one verifier class, which receives the format to decide
        // what to verify.
        switch(format) {
    		case XADES:
    		case XADES_T:
    		case XADES_C:
    		case XADES_X_TYPE_1:
    		case XADES_X_TYPE_2:
    		case XADES_X_LONG:
    		case XADES_X_LONG_TYPE_1:
    		case XADES_X_LONG_TYPE_2:     	
    		case XADES_A:
    			return new XAdES_AVerifier(signature, verifyProperties, format);
                
    		// Any enum constant not listed above is rejected here, including constants added to
    		// ValidationDataFormat without a matching case.
    		default:
    			throw new IllegalArgumentException("Incorrect format parameter value");
        }             
    }                

}
