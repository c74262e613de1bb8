package com.minozo.esec.crypto;

import com.minozo.esec.EsecConfig;
import com.minozo.esec.crypto.pvt.EncryptionUtils;
import com.minozo.esec.crypto.pvt.EsecLogger;
import com.minozo.esec.crypto.pvt.EsecUtils;
import com.minozo.esec.crypto.pvt.ProviderInit;
import com.minozo.esec.crypto.pvt.SecrecyUtils;
import com.minozo.esec.exception.BasicException;
import com.minozo.esec.exception.BasicRuntimeException;
import com.minozo.esec.util.BASE64Encoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * Implementation class for symmetric encryption. Can use any crypto
 * provider described in the Java <code>java.security</code> file,
 * or a third-party crypto provider registered through
 * <code>ProviderInit</code>.
 * <p>Character input is converted to bytes using the UTF-8 encoding,
 * and decrypted text is returned as a UTF-8 decoded string.
 * <p>A <code>PKCS7</code> padding name in the transformation is mapped
 * to <code>PKCS5Padding</code>. ECB mode is accepted (with a warning)
 * and uses no IV; OFB and CFB modes are rejected.
 * <p>Example transformations:
 * <br><code>AES/CBC/PKCS7Padding</code> 
 * <br><code>AES/CBC/NoPadding</code> 
 * <br><code>Blowfish/CBC/PKCS7Padding</code> 
 * <p>A message integrity code (MIC), an HMAC keyed with the encryption key over the
 * cipher output, is attached to every <code>CipherText</code> and
 * checked on decryption.
 */
public class BasicEncryptor implements Encryptor {


	public static final transient String RCS_ID =
				"$Id: BasicEncryptor.java,v 1.113 2012/04/11 14:52:13 devuser Exp $";

	private static final long serialVersionUID = 20051031L;

	private static Logger elog = EsecLogger.getLogger (BasicEncryptor.class);

	private static String NL = System.getProperty ("line.separator", "\n");


   /* 
    * Counts the IVs created at encryption time; used to limit
    * how often the creation is logged.
    */
static private int ivCntr = 0;
	
	public static boolean useConstructorIV = false;

	private static transient SecureRandom sprng = null;

	private static transient String dflt_message_digest_alg = null;

	private static transient String	dflt_cipher_xform = null;

	private static transient String dflt_algorithm_provider = null;

	// counter used to throttle debug messages to screen; just show 
	// this a few times.
	private static transient int throttle = 0;

	// by default check the MIC when decrypting
	private transient boolean micCheck = true;

	private Cipher cipher = null;
	private MessageDigest md = null;
	private Mac mac = null;

	// these are instance variables rather than transient static
	// fields because they can be set by the constructor
	private String message_digest_alg = null;
	private String cipher_xform = null; 		
	private String algorithm_provider = null;
	private int key_size = 0;

	private byte[] nonce_value = null;
	private byte[] iv_ = null;
	// true when the constructor was given an IV, which every encryption then uses
	private boolean ivGiven = false;

	// this code has savvy to know that certain modes don't use an IV
	private boolean useIV = true;

	// static init will only occur once per VM's lifetime
	static {

		dflt_message_digest_alg = 
			EsecConfig.getString("esec.MD.algorithm");

		dflt_cipher_xform = 
			EsecConfig.getString("esec.crypto.symmetric.transformation");

		dflt_algorithm_provider =
			EsecConfig.getString("esec.crypto.symmetric.provider");
	}

	/**
	 * If a non-null IV is passed to this constructor, it is used as the instance value for this class.
	 * If the iv argument is null and <code>useConstructorIV</code> is true, a random IV is created here;
	 * otherwise a random IV will be generated at encryption time.
	 * @param messageDigestAlg the message digest algorithm of the MIC's HMAC
	 * (null means the configured default; "SHA1" is mapped to "SHA-1")
	 * @param cipherTransform a full-length spec for the desired algorithm.<br>Examples are<br>
	 * <code>AES/CBC/PKCS7Padding</code>
	 * <br><code>AES/CBC/NoPadding</code> 
	 * <br><code>Blowfish/CBC/PKCS7Padding</code> 
	 * <br>and so on for the host of other algorithms you have installed. 
	 * <br>
	 * @param provider the optional crypto provider (can be null,
	 * in which case the configured default is used; if no provider can be
	 * added, any provider from the Java load list is used)
	 * @param iv the initialization vector used as the starting point of this cipher process.
	 * If the optional iv field is null, then a random IV will be generated
	 */
	public BasicEncryptor (

			String messageDigestAlg,
			String cipherTransform,
			String provider,
			byte[] iv)
	throws
		NoSuchAlgorithmException,
		NoSuchProviderException,
		NoSuchPaddingException {

		if (null == messageDigestAlg) { // use what's configured in config file
			messageDigestAlg = dflt_message_digest_alg;
		}
		if (null == cipherTransform) { // use what's configured in config file
			cipherTransform = dflt_cipher_xform;
		}
		if (null == provider) {
			provider = dflt_algorithm_provider;
		}
		// n.b. for the JCE to recognize the "SHA-1" algorithm, we must
		// spell it with intervening hyphens.
		if (messageDigestAlg.equals("SHA1")) {
			messageDigestAlg = "SHA-1";
		}

		// must change to standard sun JCE family in some cases
		// (will throw exception if you don't)
		if (cipherTransform.contains("PKCS7")) { 
			String xformTmp = cipherTransform.replace("PKCS7", "PKCS5");

			if (!xformTmp.contains("Padding")) {
				cipherTransform = xformTmp.concat("Padding");  
			} else {
				cipherTransform = xformTmp;
			}
		}
		
		int ixSlash = cipherTransform.indexOf('/');
		String modeOfOperation = null;
		if (ixSlash > 0 && cipherTransform.indexOf('/', ixSlash+1) > 0) {
			
			// locate the terminating '/'
			modeOfOperation = cipherTransform.substring(ixSlash+1, 
							cipherTransform.indexOf('/', ixSlash+1));
			if (modeOfOperation.equalsIgnoreCase("ECB")) {
				elog.warn("Using ECB mode.");

				// don't use iv's if using ECB mode
				useIV=false;  
			} 
			if (modeOfOperation.equalsIgnoreCase("OFB") ||
					modeOfOperation.equalsIgnoreCase("CFB")) {
				throw new IllegalArgumentException("cipher mode " 
						+ modeOfOperation + "is not supported.");
			}
		} else {
			throw new IllegalArgumentException
					("cipher transformation not complete." + NL + 
					"A full cipher transformation of the form "+  
					"\"algorithm/mode/padding\" is expected." + NL +
					"What was set was: " + cipherTransform);
		}

		this.message_digest_alg = messageDigestAlg; 	
		this.cipher_xform = cipherTransform; 		
		this.algorithm_provider = provider;

		String providerName = ProviderInit.addProvider(algorithm_provider);

		if ((null == providerName)){
				if (elog.isDebugEnabled()) {
					elog.debug("Using any crypto provider in java.security " +
						"for " + cipherTransform);
				}
				cipher = Cipher.getInstance(this.cipher_xform);
		} else {
			// if it's non-standard JCE one just added, use it preferentially
				this.algorithm_provider = providerName;
				cipher =
				Cipher.getInstance(this.cipher_xform,
								this.algorithm_provider); 
		}
		
		md = null;
		if (null != providerName) {
			try {
					md =
					MessageDigest.getInstance   (
						messageDigestAlg, 
						this.algorithm_provider);
			} catch (NoSuchProviderException nspe) {
					elog.debug("Can't find crypto alg provider " +
					 this.algorithm_provider + " for \"" + messageDigestAlg +
					 	"\"; msg was:" +
					 	nspe.getMessage() +". Trying default provider.");
			} catch (NoSuchAlgorithmException ex) {
				elog.debug("Using default message digest algorithm"); 	 
			}
		}
		if (null == md) {
			md =
				MessageDigest.getInstance
				(messageDigestAlg);
		}
		mac = Mac.getInstance("Hmac" + md.getAlgorithm().replaceFirst("^SHA-", "SHA"));
				
		if (elog.isDebugEnabled()) {
			elog.debug ("ctor successful for MD alg=" + 
				messageDigestAlg +
				", cipher transformation=" + 
				cipherTransform +
				", algorithm provider=" + provider);
		}

		EntropySource ent = new EntropySource();
		if (null == sprng) {
			synchronized(BasicEncryptor.class) {
				sprng = SecureRandom.getInstance("SHA1PRNG");
				sprng.setSeed(ent.getBytes());
			}
		}
		
		if (useIV) {
			if (null == iv) {
				if  (useConstructorIV) {
					this.iv_ = getRandomIV(cipher.getBlockSize());
					elog.debug("Created iv in constructor.");
				}
			} else {
				elog.debug("set iv to what was passed...");
				this.iv_ = iv;
				ivGiven = true;
			}
		}
	}

	/**
	 * @param cipherText a complete CipherText instance which must contain all of the requisite
	 * information (algorithms, provider and IV) for the decryption.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 */
	public BasicEncryptor (
			CipherText cipherText)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
				
		this (
			cipherText.getMessageDigestAlgorithm(),
			cipherText.getCipherAlgorithm(),
			cipherText.getCipherAlgorithmProvider(),
			cipherText.getInitializationVector()
			);		
	}

	public BasicEncryptor (
			String messageDigestAlg,
			String cipherTransform,
			String provider)
	throws
		NoSuchAlgorithmException,
		NoSuchProviderException,
		NoSuchPaddingException {
		
		this (messageDigestAlg, cipherTransform, provider, null);
	}

		
	
	/**
	 * @param cipherTransform full cipher specification of the form
	 * "algorithm/mode/padding" (null means the configured default).
	 * The default MD algorithm set in the property file
	 * will be used, as well as the default crypto algorithm
	 * provider. An example
	 * specification for this field would be<br>
	 * <code>AES/CBC/PKCS7Padding</code>
	 * <br><code>AES/CBC/NoPadding</code> 
	 * <br><code>Blowfish/CBC/PKCS7Padding</code> 
	 * <br>
	 */
	public BasicEncryptor (
			String cipherTransform)
	throws
		NoSuchAlgorithmException,
		NoSuchProviderException,
		NoSuchPaddingException {
		this(
			dflt_message_digest_alg,
			cipherTransform,
			dflt_algorithm_provider);
	}

	 /**
	 * Construct using  installed property file values
	 * cryptographic algorithms.
	 * @throws NoSuchPaddingException
	 *
	 */
	public BasicEncryptor () 
		throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
	{ 		

		this(
			dflt_message_digest_alg,
			dflt_cipher_xform,
			dflt_algorithm_provider
			);
	}

	/**
	 * Constructs using the values set in the config file, with the exception of the
	 * IV, which is passed as input.
	 * @param iv the initialization vector to be used for encryption/decryption. If null, normal handling of iv's applies (see other constructors).
	 */
	public BasicEncryptor (byte[] iv) 
		throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
	{ 		

		this(
			dflt_message_digest_alg,
			dflt_cipher_xform,
			dflt_algorithm_provider,
			iv
			);
	}

	/**
	 * Encrypt cleartext using a key, with a nonce mixed into the key.
	 * @param keySize the length of the key, in bits
	 * @throws BasicEncryptionException
	 * @throws InvalidKeyException if keySize is not a multiple of 8 or the <code>char</code> array is
	 * shorter than keySize / 8.
	 */
	public 	CipherText encrypt (			
			char[] clearText,
			char[] key,
			int keySize					)
	throws
		BasicEncryptionException ,
		InvalidKeyException	{

		byte[] clearTextBytes = getByteArray(clearText);
		try {
			return encrypt(clearTextBytes, key, keySize, true);
		} finally {
			SecrecyUtils.overwriteSecret(clearText);
			SecrecyUtils.overwriteSecret(key);
		}
	}


	/**
	 * Encrypt cleartext using a symmetric key.
	 * The key will be XOR-ed with a nonce value as a preliminary first step.
	 * @param clearText input text, converted to bytes using UTF-8
	 * @param key a user key; its length in bytes must be a multiple of 8
	 * @throws BasicEncryptionException
	 * @throws InvalidKeyException if the key length is not a multiple of 8
	 * @see CipherText
	 */
	public 	CipherText encrypt (
			char[] clearText,
			byte[] key  			)
	throws
		BasicEncryptionException, 
		InvalidKeyException {
		
		byte[] clearTextBytes = getByteArray(clearText);
		try {
			return encrypt(
				clearTextBytes,
				key,
				true);
		} finally {
			SecrecyUtils.overwriteSecret(clearText);
			SecrecyUtils.overwriteSecret(key);
		}
	}
	
	/**
	 * @throws InvalidKeyException if the keysize in bits is not a multiple of 8
	 */
	public CipherText encrypt (			
			char[] clearText,
			char[] key,
			int keySize,
			boolean useNonce)
	throws
		BasicEncryptionException,
		InvalidKeyException {
		
		byte[] clearTextBytes = getByteArray(clearText);
		try {
			return encrypt (clearTextBytes, key, keySize, useNonce);
		} finally {
			SecrecyUtils.overwriteSecret(clearText);
			SecrecyUtils.overwriteSecret(key);
		}
	}

	/**
	 * @param clearText plaintext - see similar method for more explanation
	 * @param useNonce whether the key is XOR-ed with a random nonce
	 * @return ciphertext
	 * @throws BasicEncryptionException
	 * @throws InvalidKeyException if the key length is not a multiple of 8
	 */
	public 	CipherText encrypt (
			char[] clearText,
			byte[] key,
			boolean useNonce 			)
	throws
		BasicEncryptionException,
		InvalidKeyException {
		
		byte[] clearTextBytes = getByteArray(clearText);
		try {
			return encrypt (clearTextBytes, key, useNonce);
		} finally {
			SecrecyUtils.overwriteSecret(clearText);
			SecrecyUtils.overwriteSecret(key);
		}
	}

	/**
	 * @param clearText input bytes
	 * @param key a character array containing a user key, which must be at least
	 * keySize / 8 characters long 
	 * @throws BasicEncryptionException
	 * @throws InvalidKeyException if keySize is not a multiple of 8
	 */
	public 	CipherText encrypt (		
			byte[] clearText,
			char[] key,
			int keySize )
	throws
		BasicEncryptionException,
		InvalidKeyException	{
		try {
			return encrypt (clearText, key, keySize, true);
		} finally {
			SecrecyUtils.overwriteSecret(clearText);
			SecrecyUtils.overwriteSecret(key);
		}
	}

	/**
	 * @param clearText input bytes
	 * @param key a byte array containing a user key. As there is a xor applied to the key in combination with a nonce, a promising use of this method is to input a hash of a user-provided password.
	 * @throws BasicEncryptionException
	 * @throws InvalidKeyException if the key length is not a multiple of 8
	 */
	public CipherText encrypt(
			byte[] clearText,
			byte[] key)
	throws
		BasicEncryptionException,
		InvalidKeyException	{

		try {
			return encrypt (
						clearText,
						key,
						true);
			} finally {
				SecrecyUtils.overwriteSecret(clearText);
				SecrecyUtils.overwriteSecret(key);
			}
	}
	
	/**
	 * @param key  the master key or user key expressed as characters; converted to bytes using UTF-8
	 * @param keySize the key size in bits; must be a multiple of 8, and keySize / 8 must not exceed
	 * the length of the <code>char[] key</code> array; the first keySize / 8 bytes of the key are used.
	 * @param useNonce true to XOR the key with a random nonce that is stored in the result;
	 * false to use the key as given.
	 * @return a CipherText instance which has defined methods for converting it to an array of bytes.
	 * @see CipherText
	 * @throws BasicEncryptionException wraps a number of other exceptions.
	 * @throws InvalidKeyException if the keySize is not a multiple of 8 or the key is too short.
	 */
	public CipherText encrypt(	
			byte[] clearText,
			char[] key,
			int keySize,
			boolean useNonce) 
	throws 
		BasicEncryptionException,
		InvalidKeyException {

			if (keySize % 8 != 0) {
				throw new InvalidKeyException
					("encrypt: Invalid key size: Key size must be multiple " + 
						"of 8: keySize = " + keySize);
			} 

			int keySizeBytes = keySize / 8;
			if (keySizeBytes > key.length) {
				throw new InvalidKeyException
					("encrypt: Invalid key size: key length too short " +
					  key.length + " bytes" +
					 "; keySize is " + keySizeBytes*8 + " bits."
					 ); 	
			}

			byte[] fullKey = getByteArray(key);
			byte[] byteKey = Arrays.copyOf(fullKey, keySizeBytes);
			SecrecyUtils.overwriteSecret(fullKey);

			try {

				return encrypt(
						clearText,
						byteKey,
						useNonce);

			} finally {
				SecrecyUtils.overwriteSecret(clearText);
				SecrecyUtils.overwriteSecret(key);
				SecrecyUtils.overwriteSecret(byteKey);
			}
		}

	/**
	 *	Encrypt according to the instantiated parameters of the crypto algorithm and crypto provider.
	 * 	The cipher instance already has the configured algorithm and crypto provider.
	 * <br>If the key length is not a multiple of 8, an <code>InvalidKeyException</code> will be thrown.
	 * @param useNonce true to XOR the key with a random nonce of the key's length
	 */
		
	public CipherText encrypt (	
		byte[] clearText,
		byte[] key,
		boolean useNonce)
	throws BasicEncryptionException,
		InvalidKeyException	{
		
			
			int keySizeBytes = key.length;
			if (keySizeBytes % 8 != 0) { 
				throw new InvalidKeyException
					("encrypt: Invalid key size: Key size must be multiple " + 
						"of 8: keySize = " + keySizeBytes);
			}
			this.key_size = keySizeBytes;

			byte[] aKey;
			byte[] nonce = null;
			try {
				
				if (useNonce) {
					// random nonce of the key's length, mixed into the key

				    nonce = new byte[keySizeBytes];
					this.nonce_value = nonce;

					sprng.nextBytes(nonce);

					aKey = xorKey(key, nonce);


				} else {
					aKey = key;
					this.nonce_value = null;
				}

				return 
					doEncrypt (
						clearText,
						EncryptionUtils
							.getRawSecretKey(
								cipher.getAlgorithm(),
								aKey),
						keySizeBytes,
						nonce, (short) -1);

			} finally {
				SecrecyUtils.overwriteSecret(clearText);
				SecrecyUtils.overwriteSecret(key);
			}
	}

	public CipherText encrypt (			
			char[] clearText,
			SecretKey key)
	throws BasicEncryptionException,
		BasicRuntimeException {
			
			byte[] clearTextBytes = getByteArray(clearText);
			SecrecyUtils.overwriteSecret(clearText);
			try {
				return encrypt(clearTextBytes, key);
			} finally {
				SecrecyUtils.overwriteSecret(clearText);
			}
	}
	
	/**
	 * Encrypt using a SecretKey instance.
	 * @param key a SecretKey object usable by the installed JCE provider, e.g., created with the
	 *  utility in <code>EncryptionUtils</code>:  <br>
	 * <code>getRawSecretKey (algorithm, keyBytes);</code>
	 * <br>
	 * @param clearText text to encrypt
	 * @return cipherText valid cipherText object 
	 * @throws BasicEncryptionException if a JCE error occurs
	 * @throws BasicRuntimeException if the key or algorithm parameters are invalid.
	 */
	
	public CipherText encrypt(
			byte[] clearText,			
			SecretKey key) 
	throws BasicEncryptionException, BasicRuntimeException {

			// no nonce; doEncrypt determines the key size from the key itself
			
			try {
			return doEncrypt (clearText, key, 0, null, (short) -1);
			} finally {
				SecrecyUtils.overwriteSecret(clearText);
			}
	}

	/** XOR the key with the nonce, byte by byte (in the case where the nonce is an array of zeroes, 
	 * there should be no effect on anything)
	 */
	private byte[] xorKey(byte[] aKey, byte[] nonce) {

		int len = aKey.length;
		byte[] newKey = new byte[len];
		// xor the nonce with the user key, producing a unique key for this operation;
		// only the low seven bits of each nonce byte are used
		for (int i=0; i < len; i++) {			
			newKey[i] = (byte) (aKey [i] ^ nonce[i] & 0x7F);  
		}
		return newKey;
	}

	
	// helper method to do work on behalf of encrypt
	/**
	 * 
	 * @param keySize key size to report in the result; 0 means take it from a "RAW" key
	 * @param version version information to add to the cipher output. Use version <code>-1</code>
	 * to indicate no version should be added. <br>
	 * @throws BasicEncryptionException
	 * @throws BasicRuntimeException if the key or algorithm parameters are invalid.
	 */
	private CipherText doEncrypt (
		
		byte[] clearText,
		SecretKey key,
		int keySize,
		byte[] nonce,
		short version) 
	throws BasicEncryptionException,
		BasicRuntimeException
	{
			if (throttle < 2 && elog.isDebugEnabled()) {
				elog.debug("clear_text size is " + clearText.length);
				elog.debug("useIV is " + useIV);
				throttle++;
			}
			
			try {

				IvParameterSpec iv = null;
				byte[] cipher_ret = null;
				if (useIV) {
					if(!useConstructorIV && !ivGiven) {
						this.iv_ = getRandomIV(cipher.getBlockSize());
						ivCntr++;
					
						if ((ivCntr == 1) || (ivCntr % 100) == 0) {
							elog.debug("Created iv at encryption.");
						}
					}
					iv = new IvParameterSpec(iv_);

					cipher.init(Cipher.ENCRYPT_MODE, key, iv);
				} else {
					// no IV used, e.g. in ECB mode
					cipher.init(Cipher.ENCRYPT_MODE, key);
				}

				cipher_ret =  cipher.doFinal(clearText); 
				
				
				if (version > -1) { // i.e,. has a valid value...
					cipher_ret = 
						EsecUtils.addVersion(cipher_ret, version);
				}
				
				// MIC is a keyed digest (HMAC) over the cipher output
				byte[] MIC = calculateMIC(cipher_ret, key);

				if (keySize == 0) {
					if (key.getFormat().equals("RAW")) {
						keySize = key.getEncoded().length;
					} else {
						elog.warn("Cannot determine keysize of secret " +
							"key for unknown encoding type" + key.getFormat() + "; using 0 for " +
							"reporting key size.");
					}
				}
					
				return new CipherText (
						cipher_ret,
						MIC,
						message_digest_alg,
						cipher_xform,
						algorithm_provider,
						iv_,
						nonce, keySize
					);
				
			} catch (InvalidKeyException ike) {
				elog.debug("Invalid Key error in doEncrypt() " + ike.getMessage());
				throw new BasicRuntimeException ("InvalidKeyException " + ike.getMessage());
			} catch (InvalidAlgorithmParameterException iape) {
				elog.debug("InvalidAlgorithmParameterException  doEncrypt() " + iape.getMessage());
				throw new BasicRuntimeException("InvalidAlgorithmParamerterException " + iape.getMessage());
			} catch (IllegalBlockSizeException ibse) {
				elog.debug("Internal error during doEncrypt() " + ibse.getMessage());
				throw new BasicEncryptionException("Internal error occurred during doEncrypt: " + ibse.getMessage());
			} catch (BadPaddingException bpe) {
				elog.debug("Internal error during doEncrypt() " + bpe.getMessage());
				throw new BasicEncryptionException("Internal error occurred during doEncrypt: " + bpe.getMessage());
			} finally {
				SecrecyUtils.overwriteSecret(clearText);
			}
	}

	
	/**
	 * Decrypt a message using a character key; the nonce stored in the CipherText, if any,
	 * is mixed into the key.
	 * @return decoded plaintext 
	 * @throws BasicEncryptionException
	 * @throws InvalidKeyException if <code>keySize</code> is not a multiple of 8, or the key is shorter
	 * than keySize / 8.
	 * @throws BasicRuntimeException usually due to bad crypto algorithm specification,
	 * 	crypto provider.
	 */
	public String decrypt(
			CipherText cipherText,
			char[] key,
			int keySize)
		throws BasicEncryptionException,
				InvalidKeyException,
				BasicRuntimeException,
				KeyException {

			if (keySize % 8 != 0) {
				throw new InvalidKeyException
					("decrypt: Invalid key size: Key size must be multiple " + 
						"of 8: keySize = " + keySize);
			} 

			int keySizeBytes = keySize / 8;

			if (keySizeBytes > key.length) {
				throw new InvalidKeyException
					("decrypt: Invalid key size: key length (bytes): " +
					  key.length + 
					 "; keySize (bits): " + keySizeBytes * 8); 	
			}

			byte[] fullKey = getByteArray(key);
			byte[] keyBytes = Arrays.copyOf(fullKey, keySizeBytes);
			SecrecyUtils.overwriteSecret(fullKey);

			byte[] decoded_ret = decryptAsBytes (cipherText, keyBytes);

			String ret = new String();

			try {
				ret = new String (decoded_ret, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				throw new BasicRuntimeException("Should never happen; " +
				"UTF-8 encoding not supported in JDK: " +
					BasicException.standardGeekMessage(uee), uee.getMessage());
			} finally {
				SecrecyUtils.overwriteSecret(key);
			}

			return ret;
	}


	/**
	 * Decrypt where key is a user-supplied key; the nonce stored in the
	 * CipherText, if any, is mixed into the key.
	 */
	public String decrypt(
		CipherText cipherText,
		byte[] key	)
		throws BasicEncryptionException,
				InvalidKeyException,
				BasicRuntimeException, 
		KeyException {
			
			byte[] decoded_ret = decryptAsBytes (cipherText, key);

			String ret = new String();

		
			try {
				ret = new String (decoded_ret, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				throw new BasicRuntimeException("Should never happen; " +
				"UTF-8 encoding not supported in JDK: " +
					BasicException.standardGeekMessage(uee), uee.getMessage());
			}
			return ret;
	}

	/**
	 * Like the other decrypt methods, but returns the decrypted data as bytes.
	 * The nonce stored in the CipherText, if any, is XOR-ed with the key.
	 * 
	 * @param cipherText the ciphertext to decrypt
	 * @param key a byte[] representation of the key
	 * @return decrypted bytes
	 * 
	 */
	public byte[] decryptAsBytes (
		
		CipherText cipherText,
		byte[] key)
		throws BasicEncryptionException,
				InvalidKeyException,
				BasicRuntimeException,
				KeyException {

				this.key_size = key.length; // we don't really know what the key
				// was back in time, it's probably not the same as the 
				// cipherText key_size.

				SecretKey secretKey = getSecretKey 
					(
					key,
					cipherText.getNonce(),
					cipherText.getCipherAlgorithm()
					);

				SecrecyUtils.overwriteSecret(key);

				return decryptAsBytes (cipherText, secretKey);
	}

	/**
	 * Decrypt and return the result as a UTF-8 decoded String.
	 */
	public String decrypt (
		CipherText cipherText,
		SecretKey key)
		throws BasicEncryptionException,
				BasicRuntimeException,
				KeyException {

		byte[] clearText = decryptAsBytes(cipherText, key);
		String result = "";
		try {
			result = new String(clearText, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
				throw new BasicRuntimeException("Should never happen; " +
				"UTF-8 encoding not supported in JDK: " +
					BasicException.standardGeekMessage(uee), uee.getMessage());
		}
		return result;
	}

	/**
	 * Decrypt using the key method, and return the
	 * result as bytes.
	 * @param key a SecretKey instance formatted
	 * in default "RAW" format; see
	 * EncryptionUtils.getRawSecretKey(alg, keyBytes).
	 * @param cipherText the input ciphertext, which includes a potential nonce value,
	 * initialization vector and a Message Integrity Code (MIC) to help validate
	 * that the correct key was used in decrypting
	 */
	public byte[] decryptAsBytes(
		CipherText cipherText,
		SecretKey key)
		throws BasicEncryptionException, 
			BasicRuntimeException,
			KeyException {

			try {
						
				byte[] decoded_ret = null;

				if (useIV) {
					IvParameterSpec ivSpec = 
						new IvParameterSpec
							(cipherText.getInitializationVector());
					cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
				} else {
					cipher.init(Cipher.DECRYPT_MODE, key);
				}

				nonce_value = cipherText.getNonce();
				byte[] dataToEvaluate = cipherText.getRawCipherText();

				decoded_ret = cipher.doFinal(dataToEvaluate);			

				boolean match = true;

				if (micCheck) {
					byte[] MIC = calculateMIC(dataToEvaluate, key); 

					match = MessageDigest.isEqual(
						cipherText.getMessageIntegrityCode(),
						MIC);
				}

				if (match) {

					elog.debug("MIC checked OK, using rawcipher.");
					return
						decoded_ret;
				} else {
				
					// fall back to a MIC computed over the cleartext
					byte[] MIC = calculateMIC(decoded_ret, key); 
					match =
						MessageDigest.isEqual(
							cipherText.getMessageIntegrityCode(),
							MIC);
					if (match) {

						elog.debug("MIC checked OK, using cleartext.");
					} else {
						throw new KeyException 
							("MIC doesn't match: could be "
							+ "wrong MD or cipher algorithm, wrong key or keysize, "
							+ "wrong IV, "
							+ "or wrong nonce value for the decryption. "
							+ "Also possible that someone tampered with the encrypted "
							+ "message. " + NL + "Encryption scheme = "
							+ getEncryptionScheme());
					}
					return
						decoded_ret;
				}
			} catch (BadPaddingException ex1) {
				// occurs if wrong key used
				String emsg = "BadPadding exception caught, " +
				"possibly due to bug in JDK. " + 
				"Check to ensure key is the same on both sides.";

				elog.debug (emsg);
				throw new BasicRuntimeException ("Caught -" +
				" BadPaddingException. " +
					"This could occur if the encryptor and " +
					"decryptor did not use the same Padding Mode. " +
					"Another possible problem is a bug within the " +
					"JCE that throws this exception when the key" +
					" used to decrypt the data does not match the " +
					"key used to encrypt the data." + NL + 
					"Original exception message: " + ex1.getMessage());
			} catch (IllegalBlockSizeException ex2) {

				String emsg = "Internal error occurred during decryption, "
					+ ex2.getMessage();
					
				elog.debug (emsg);
				throw new BasicEncryptionException (
					"Internal error occurred during decryption; caught " 
					+ ex2.getClass().getName() 
					+ "; message was: "
					+ ex2.getMessage()
					+ ". Internal error occurred during decryption; try again.");
			} catch (InvalidAlgorithmParameterException ex3) {

				String emsg = "Internal error occurred during decryption, "
					+ ex3.getMessage();
				elog.debug (emsg);
				throw new BasicEncryptionException (
					"Internal error occurred during decryption; caught "
					+ ex3.getClass().getName()
					+ "; message was: "
					+ ex3.getMessage()
					+ ". Internal error occurred during decryption; try again.");
			} 
	}

	/**
	 * raw decryption method using "RAW" formatted key and the instance IV.
	 */
	public byte[] decryptAsBytes(
		byte[] cipherText,
		SecretKey key)
		throws BasicEncryptionException, 
			BasicRuntimeException,
			KeyException {

			try {
						
				if (useIV) {
					IvParameterSpec ivSpec = 
						new IvParameterSpec
							(iv_);
					cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
				} else {
					cipher.init(Cipher.DECRYPT_MODE, key);
				}

				return
					cipher.doFinal(cipherText);

			} catch (BadPaddingException ex1) {
				// occurs if wrong key used
				String emsg = "BadPadding exception caught, " +
				"possibly due to bug in JDK. " + 
				"Check to ensure key is the same on both sides.";

				elog.debug (emsg);
				throw new BasicRuntimeException ("Caught -" +
				" BadPaddingException. " +
					"This could occur if the encryptor and " +
					"decryptor did not use the same Padding Mode. " +
					"Another possible problem is a bug within the " +
					"JCE that throws this exception when the key" +
					" used to decrypt the data does not match the " +
					"key used to encrypt the data." + NL + 
					"Original exception message: " + ex1.getMessage());
			} catch (IllegalBlockSizeException ex2) {

				String emsg = "Internal error occurred during decryption, "
					+ ex2.getMessage();
					
				elog.debug (emsg);
				throw new BasicEncryptionException (
					"Internal error occurred during decryption; caught " 
					+ ex2.getClass().getName() 
					+ "; message was: "
					+ ex2.getMessage()
					+ ". Internal error occurred during decryption; try again.");
			} catch (InvalidAlgorithmParameterException ex3) {

				String emsg = "Internal error occurred during decryption, "
					+ ex3.getMessage();
				elog.debug (emsg);
				throw new BasicEncryptionException (
					"Internal error occurred during decryption; caught "
					+ ex3.getClass().getName()
					+ "; message was: "
					+ ex3.getMessage()
					+ ". Internal error occurred during decryption; try again.");
			} 
	}


	/**
	 * @param doIt set true if you want the MIC to be checked on decryption, and false if you don't
	 */
	public void setMICDecryptionCheck (boolean doIt) {
		micCheck = doIt;
	}

	/**
	 * @return whether the MIC is checked as part of a decryption.
	 * The initial state is <b>true</b>.
	 * To change the state of this boolean, call the <code>setMICDecryptionCheck()</code> method.
	 */
	public boolean getMICDecryptionCheck () {
		return micCheck;
	}

	/** get the current cipher algorithm */
	public String getCipherAlgorithm () {
		return cipher_xform;
	}

	/** get the current message digest algorithm
	 */
	public String getMDAlgorithm () {
		return message_digest_alg;
	}

	/** get the current encryption & decryption scheme
		in the form of a string. For security reasons
		the key used in the encryption is not included
	 */
	public String getEncryptionScheme () {

		StringBuffer strBuf = new StringBuffer ();

		strBuf.append(message_digest_alg+ ";");
		strBuf.append(cipher_xform+ ";");
		strBuf.append(algorithm_provider+ ";");

		strBuf.append(key_size+ ";");
		if (null != iv_) {
			strBuf.append("IV=" + 
				BASE64Encoder.encode(iv_));
		} else {
			strBuf.append("IV=is null");
		}

		if (null != nonce_value ) {
			strBuf.append(";NONCE=" +
			    BASE64Encoder.encode(nonce_value));
		} else {
			strBuf.append(";NONCE=not used");
		}
		return new String (strBuf);
	}

	@Override
	public String toString () {

		return  getEncryptionScheme();
	}

	public String debugDump(int level) {
		
		StringBuffer strBuf = new StringBuffer();
		
		for (int i=0; i < level; i++) {
			strBuf.append("    ");
		}
		
		String indent = strBuf.toString();
		
		strBuf = new StringBuffer ();
		
		strBuf.append(indent + "Encryption Scheme: " + 
			this.getEncryptionScheme() + NL+NL);
				
		return new String(strBuf);
	}

	/**
	 * produces a byte[] of a size determined by the
	 * <code>block size</code> 
	 */
	static private byte[] getRandomIV(int blockSize) {

		int ivLength = blockSize;		
		if (ivLength <= 0) // block size may be reported as 0
			ivLength = 8;
		
		byte[] ivBytes = new byte[ivLength];

		sprng.nextBytes(ivBytes);

		return ivBytes;
	}

	/**
	 * Calculate MIC on byte array: an HMAC of the instance's
	 * message digest algorithm, keyed with the given key.
	 */
	private  byte[] calculateMIC (byte[] target, SecretKey key) 
		throws InvalidKeyException {
			mac.init(key);
			// return an array of bytes (20 bytes if SHA-1)
			return mac.doFinal(target);
	}

	private byte[] getByteArray(char[] sourceText)
	{
		String st = new String(sourceText);
			try {
				return st.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				throw new BasicRuntimeException("Should never happen;" +
							" UTF-8 encoding not supported in JDK: " +
								BasicException.standardGeekMessage(ex),
									ex.getMessage());
			}
	}
	
	private SecretKey getSecretKey(
		byte[] key,
		byte[] nonce,
		String algorithm) {

		byte[] aKey;

	    // if there's a nonce, xor it with the clear key

		if (null != nonce) {
			aKey = xorKey (key, nonce);
		} else {
			aKey = key;
		}

		return EncryptionUtils.getRawSecretKey (algorithm, aKey);
	}

}
