package com.minozo.esec.crypto.pvt;

import java.security.Provider;
import java.security.Security;

/**
 * Finds or registers the crypto provider that an encryptor asks for.
 */
public class ProviderInit {

	/**
	 * @param provider the name of an installed provider, such as <code>SunJCE</code>,
	 * or the class name of a <code>java.security.Provider</code>, which is then installed
	 * unless a provider of its name already is
	 * @return the provider name to ask the JCE for, or null if the provider cannot be had
	 */
	public static String addProvider(String provider) {
		if ((null == provider) || (provider.length() == 0)) {
			return null;
		}
		if (null != Security.getProvider(provider)) {
			return provider;
		}
		try {
			Provider p = (Provider) Class.forName(provider).getDeclaredConstructor().newInstance();
			if (null == Security.getProvider(p.getName())) {
				Security.addProvider(p);
			}
			return p.getName();
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			return null;
		}
	}
}
