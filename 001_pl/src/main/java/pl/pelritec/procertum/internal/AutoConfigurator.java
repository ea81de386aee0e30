package pl.pelritec.procertum.internal;

import java.security.Provider;
import java.security.Security;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

/**
 * Konfiguracja biblioteki wykonywana przy pierwszym użyciu ustawień ({@code BaseProperties}):
 * instaluje dostawców kryptograficznych, z których korzysta biblioteka, o ile wywołujący
 * nie zainstalował ich wcześniej.
 */
public class AutoConfigurator {

	public AutoConfigurator() {
		install(new IAIK());
		install(new XSecProvider());
	}

	private static void install(Provider provider) {
		if (Security.getProvider(provider.getName()) == null) {
			Security.addProvider(provider);
		}
	}
}
