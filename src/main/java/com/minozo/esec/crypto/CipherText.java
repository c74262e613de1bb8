package com.minozo.esec.crypto;

/**
 * The result of an encryption: the cipher bytes, their message integrity code (MIC),
 * and all that a <code>BasicEncryptor</code> needs to decrypt them except the key.
 */
public class CipherText {

	private byte[] rawCipherText;
	private byte[] messageIntegrityCode;
	private String messageDigestAlgorithm;
	private String cipherAlgorithm;
	private String cipherAlgorithmProvider;
	private byte[] initializationVector;
	private byte[] nonce;

	/**
	 * @param rawCipherText the cipher output
	 * @param messageIntegrityCode the MIC of the cipher output
	 * @param messageDigestAlgorithm the digest algorithm of the MIC
	 * @param cipherAlgorithm the full cipher transformation
	 * @param cipherAlgorithmProvider the crypto provider
	 * @param initializationVector the IV, or null if the mode uses none
	 * @param nonce the nonce mixed into the key, or null
	 * @param keySize the size of the key; no caller reads it back, so it is not kept
	 */
	public CipherText (
			byte[] rawCipherText,
			byte[] messageIntegrityCode,
			String messageDigestAlgorithm,
			String cipherAlgorithm,
			String cipherAlgorithmProvider,
			byte[] initializationVector,
			byte[] nonce,
			int keySize) {
		this.rawCipherText = rawCipherText;
		this.messageIntegrityCode = messageIntegrityCode;
		this.messageDigestAlgorithm = messageDigestAlgorithm;
		this.cipherAlgorithm = cipherAlgorithm;
		this.cipherAlgorithmProvider = cipherAlgorithmProvider;
		this.initializationVector = initializationVector;
		this.nonce = nonce;
	}

	public byte[] getRawCipherText () {
		return rawCipherText;
	}

	public byte[] getMessageIntegrityCode () {
		return messageIntegrityCode;
	}

	public String getMessageDigestAlgorithm () {
		return messageDigestAlgorithm;
	}

	public String getCipherAlgorithm () {
		return cipherAlgorithm;
	}

	public String getCipherAlgorithmProvider () {
		return cipherAlgorithmProvider;
	}

	public byte[] getInitializationVector () {
		return initializationVector;
	}

	public byte[] getNonce () {
		return nonce;
	}
}
