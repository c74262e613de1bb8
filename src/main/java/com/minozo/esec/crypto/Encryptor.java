package com.minozo.esec.crypto;

/**
 * The type of the ESEC symmetric encryptors, such as <code>BasicEncryptor</code>.
 */
public interface Encryptor {
}
