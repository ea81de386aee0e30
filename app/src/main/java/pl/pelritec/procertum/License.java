/*
 * Prints an 80-column licence banner to standard error and then checks an expiry cutoff, throwing
 * a RuntimeException once the cutoff has passed. Both steps run from the constructor, and only
 * when its local flag is true. main just constructs an instance.
 */
package pl.pelritec.procertum;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Klasa odpowiedzialna za licencję biblioteki.
 * 
 */
public class License {
	
	/**
	 * Konstruktor klasy {@link License}
	 * 
	 */
	
	public License(){
		// The flag is a local constant, so whether the banner and check run is fixed here, not by
		// any configuration.
		boolean licenseEnabled = false;
		if (licenseEnabled) {
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.center("proCertum Java PKI API", 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.rightPad(" Ta wersja proCertum Java PKI API jest licencjonowana do użytku edukacyjnego", 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.rightPad(" i badań. Komercyjne wykorzystanie tego oprogramowania jest zabronione.", 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.rightPad(" Więcej informacji można uzyskać pod adresem e-mail: kontakt@vendor.example", 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
			System.err.println(sb.toString());
			
			// check runs after the banner is printed, so an expired licence still shows the banner
			// before the expiry notice and exception.
			check();
		}
	}

	private void check() {
		Calendar now = Calendar.getInstance();
		Calendar maxTime = Calendar.getInstance();

		// Only year, month and day are set, so the cutoff keeps the current time of day from
		// getInstance. Calendar months are zero-based.
		maxTime.set(2014, 11, 31);
		
		if (now.after(maxTime)) {
			String errorMessage = "!!! Licencja testowa proCertum Java PKI API wygasła !!!";
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.center(errorMessage, 80)).append(SystemUtils.LINE_SEPARATOR);
			sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
			System.err.println(sb);
			// The exception leaves the constructor, so code that creates a License fails, such as
			// the static field initializer in BaseProperties.
			throw new RuntimeException(errorMessage);
		}
		
	}
	/**
	 * Metoda uruchamiająca licencję.  
	 * @param args argumenty wywołania (nie używane)
	 */
	public static void main(String[] args) {
		new License();
	}
}
