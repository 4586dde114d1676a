/*
 * Does RSA encryption with PKCS#1 v1.5 padding: encrypt uses the public key embedded here, and
 * decrypt takes a private key from the caller. The String variants go through UTF-8 and URL-safe,
 * unwrapped Base64, so a string from encrypt(String) is the expected input of decrypt(String,
 * String); the byte variants skip that encoding. Keys are rebuilt from their Base64 text on every
 * call through a KeyFactory from the BC provider, while the Cipher comes from the default provider
 * lookup. The debug methods and listAlgorithms only print or log.
 */
package com.elvovia.util;

import android.util.Base64;

import com.androidquery.util.AQUtility;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class EncryptUtility {


	private static String ALGORITHM = "RSA";
	private static String PROVIDER = "BC";
	
	/**
	 * URL-safe Base64 of an X.509-encoded key, parsed on each call by getPublicKey.
	 */
	private static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4xRmcwSScl-x9FAMN3RRS0ynuHtdpFPXHmXo7P12jMJfZkHtQGe5AAT2jzRNl5gRu_r1Qu-ojYP2aVo_z8CTyokkoe6pHxzVFxgluctZdknR0iGOCPgWQteRns5-pMkMG2UO-L9iO2VwAdrDIoUHX1i12cRbGmN-W_D8u8RkQKwIDAQAB";
	
	
	public static String encrypt(String data) throws Exception {

		Cipher encrytCipher = getCipher();
        encrytCipher.init(Cipher.ENCRYPT_MODE, getPublicKey());

        // PKCS#1 padding accepts at most the modulus size minus 11 bytes per call; longer input
        // makes doFinal throw.
        byte[] encrypedBytes = encrytCipher.doFinal(data.getBytes("UTF-8"));
        
        return encode64UrlSafe(encrypedBytes);
	}
	
	
	public static byte[] encrypt(byte[] data) throws Exception {

		Cipher encrytCipher = getCipher();
        encrytCipher.init(Cipher.ENCRYPT_MODE, getPublicKey());

        return encrytCipher.doFinal(data);
	}
	
	private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
		
		// ECB here applies a single RSA block with no chaining, so each call handles one block.
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS1Padding");

		return cipher;
	}
	
	private static PublicKey getPublicKey() throws Exception{
		
		byte[] bytes = decode64(publicKey);
		
		
		X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
		KeyFactory kf = KeyFactory.getInstance(ALGORITHM, PROVIDER);
		
		return kf.generatePublic(spec);
		
	}
	
	private static byte[] decode64(String data){
		
		return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
		
		
	}
	
	public static String encode64UrlSafe(byte[] data){
		
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
		
		
	}
	
	public static String decrypt(String data, String privateKey) throws Exception{
		
		Cipher decryptCipher = getCipher();
		decryptCipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
		
		byte[] decrypedBytes = decryptCipher.doFinal(decode64(data));
		
		return new String(decrypedBytes, "UTF-8");
	}
	
	public static byte[] decrypt(byte[] data, String privateKey) throws Exception{
		
		Cipher decryptCipher = getCipher();
		decryptCipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
		
		byte[] decrypedBytes = decryptCipher.doFinal(data);
		
		return decrypedBytes;
	}
	
	

	
	/**
	 * Expects URL-safe, unwrapped Base64 of a PKCS#8-encoded key.
	 */
	private static PrivateKey getPrivateKey(String privateKey) throws Exception{
	   
		byte[] data = decode64(privateKey);
		
	    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
	    KeyFactory fact = KeyFactory.getInstance(ALGORITHM, PROVIDER);
	    return fact.generatePrivate(spec);

	}

	
	
	/**
	 * Prints each byte as a signed decimal with no separator after the length; {1,-2} prints 1-2.
	 */
	public static void debug(String tag, byte[] data){
		System.out.print(tag + ":");
		System.out.print(data.length + ":");
		for(int i = 0; i < data.length; i++){
			System.out.print(data[i]);
		}
		System.out.println();
		
	}
	
	public static void debug(String tag, String data){
		System.out.print(tag + ":");
		for(int i = 0; i < data.length(); i++){
			System.out.print(data.charAt(i));
		}
		System.out.println();
		
	}
	
	
	/**
	 * Logs every installed provider with the algorithm name of each of its services.
	 */
	public static void listAlgorithms(){
		
		for(Provider p : Security.getProviders()) {
		    AQUtility.debug("CRYPTO", "provider: " + p.getName());
		    Iterator<Provider.Service> si = p.getServices().iterator();
		    while(si.hasNext()) {
		        Provider.Service s = si.next();
		        AQUtility.debug("CRYPTO", "  algorithm: " + s.getAlgorithm());
		    }
		}
		
		
	}
	
}
