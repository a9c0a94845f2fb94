package com.cinea.softwareupdate;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the proxy to the security manager, a server these machines lack. It opens no
 * connection: it encrypts module data with AES through javax.crypto, a fresh key for each module,
 * and keeps in memory the keys and which modules each package holds.
 */
public final class SoftwareUpdateProxy {

	private static SoftwareUpdateProxy instance;

	private final String address;
	private final int port;
	private final Map<String, SecretKey> moduleKeys = new HashMap<String, SecretKey>();
	private final Map<String, List<String>> packages = new HashMap<String, List<String>>();
	private Cipher moduleCipher;

	private SoftwareUpdateProxy(String anAddress, int aPort) {
		address = anAddress;
		port = aPort;
	}

	public static void createInstance(String anAddress, int aPort) {
		instance = new SoftwareUpdateProxy(anAddress, aPort);
	}

	public static SoftwareUpdateProxy getInstance() {
		return instance;
	}

	public void initialize() {
		LogFactory.getLog(getClass()).info("security manager stand-in for " + address + ":" + port);
	}

	public void close() {
	}

	public void createPackage(boolean isTest, String aPackageId, String aPackageName) {
		packages.put(aPackageId, new ArrayList<String>());
	}

	public void addToPackage(String aPackageId, String aModuleId) {
		packages.get(aPackageId).add(aModuleId);
	}

	public void closePackage(String aPackageId) {
		LogFactory.getLog(getClass()).info("package " + aPackageId + " holds " + packages.get(aPackageId));
	}

	/**
	 * Starts a module with a new AES key; encrypt and encryptFinal then work on it.
	 */
	public void createModule(boolean isTest, String aModuleId) {
		try {
			SecretKey key = KeyGenerator.getInstance("AES").generateKey();
			moduleKeys.put(aModuleId, key);
			moduleCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			moduleCipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the first length bytes of plain into encrypted and returns how many bytes were
	 * written.
	 */
	public int encrypt(byte[] plain, int length, byte[] encrypted) {
		try {
			return moduleCipher.update(plain, 0, length, encrypted, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the last, padded block into encrypted and returns its length.
	 */
	public int encryptFinal(byte[] encrypted) {
		try {
			return moduleCipher.doFinal(encrypted, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void closeModule() {
		moduleCipher = null;
	}
}
