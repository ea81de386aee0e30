package pl.pelritec.procertum.exception;

import java.util.Arrays;

/**
 * Wyjątek biblioteki: kod błędu {@link PKIErrorCode} z parametrami komunikatu
 * oraz (opcjonalnie) wyjątek źródłowy.
 */
public class PKIException extends Exception {

	private final PKIErrorCode errorCode;

	private final String[] errorCodeParams;

	/**
	 * Wyjątek opakowujący; kod i parametry przejmowane z opakowanego {@link PKIException}.
	 */
	public PKIException(Throwable cause) {
		super(cause);
		if (cause instanceof PKIException) {
			errorCode = ((PKIException) cause).getErrorCode();
			errorCodeParams = ((PKIException) cause).getErrorCodeParams();
		} else {
			errorCode = PKIErrorCode.EXTERNAL_EXCEPTION;
			errorCodeParams = new String[] { cause == null ? null : cause.getClass().getName() };
		}
	}

	public PKIException(Throwable cause, PKIErrorCode errorCode, String... params) {
		super(cause);
		this.errorCode = errorCode;
		this.errorCodeParams = params == null ? new String[0] : params;
	}

	public PKIException(PKIErrorCode errorCode, String... params) {
		this(null, errorCode, params);
	}

	public PKIErrorCode getErrorCode() {
		return errorCode;
	}

	public String[] getErrorCodeParams() {
		return errorCodeParams;
	}

	/**
	 * Komunikat: nazwa kodu błędu i jego parametry.
	 */
	@Override
	public String getMessage() {
		return errorCode + (errorCodeParams.length == 0 ? "" : " " + Arrays.toString(errorCodeParams));
	}
}
