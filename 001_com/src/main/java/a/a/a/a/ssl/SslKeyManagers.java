/*
 * Builds a JSSE client key manager from a key store. loadKeyManager loads the store file, and
 * createKeyManager picks an alias: the given one, or the first key entry found. CredentialHolder
 * reads that entry's private key and certificate chain once. ChosenKeyManager then answers every
 * client-side request with that single credential and offers nothing on the server side. The
 * File-only overloads use the default store type and reuse the store password as the key password.
 */
package a.a.a.a.ssl;

import org.apache.commons.net.io.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * 隔离JSSE密钥管理器的创建。
 */
public final class SslKeyManagers {

  /**
   * Read once when the class loads, so the File-only overloads keep the default type in effect at
   * that moment.
   */
  private static final String DEFAULT_STORE_TYPE = KeyStore.getDefaultType();

  /**
   * Only the static factories are used; no instance is ever created.
   */
  private SslKeyManagers() {
  }

  /**
   * Creates a new KeyManager instance.
   * @param keyStore 包含密钥和证书的密钥库
   * @param keyAlias 私钥别名，为null时使用找到的第一个私钥
   * @param keyPass 私钥密码
   * @return a new KeyManager instance
   * @throws GeneralSecurityException 如果有错误消息
   */
  public static KeyManager createKeyManager(KeyStore keyStore, String keyAlias, String keyPass) throws GeneralSecurityException {
    // The key and chain are read here, so key store errors such as a wrong key password are thrown
    // by this call rather than during a handshake.
    CredentialHolder info = new CredentialHolder(keyStore, keyAlias != null ? keyAlias : findPrivateKeyAlias(keyStore), keyPass);
    return new ChosenKeyManager(info);
  }

  /**
   * Creates a new KeyManager instance.
   * @param storeType 密钥库类型
   * @param keyStoreFile 密钥库文件
   * @param storePassword 密码用于保护密钥库
   * @param keyAlias alias of the private key; if null, uses
   *            the first private key found
   * @param keyPassword password used to protect the private key
   * @return a new KeyManager instance
   * @throws GeneralSecurityException error messages
   * @throws IOException a disk I/O error occurs
   */
  public static KeyManager loadKeyManager(String storeType, File keyStoreFile, String storePassword,
      String keyAlias, String keyPassword) throws IOException, GeneralSecurityException {
    KeyStore keyStore = loadKeyStore(storeType, keyStoreFile, storePassword);
    return createKeyManager(keyStore, keyAlias, keyPassword);
  }

  public static KeyManager createKeyManagerWithAlias(File keyStoreFile, String storePass, String alias)
      throws IOException, GeneralSecurityException {
    // The store password doubles as the key password, so this works only for entries protected
    // with that same password.
    return loadKeyManager(DEFAULT_STORE_TYPE, keyStoreFile, storePass, alias, storePass);
  }

  public static KeyManager createKeyManager(File keyStoreFile, String storePass)
      throws IOException, GeneralSecurityException {
    // A null alias makes createKeyManager take the first key entry in the store's enumeration
    // order.
    return loadKeyManager(DEFAULT_STORE_TYPE, keyStoreFile, storePass, null, storePass);
  }

  private static KeyStore loadKeyStore(String keystoreType, File keystoreFile, String keystorePassword)
      throws KeyStoreException, IOException, GeneralSecurityException {
    KeyStore keyStore = KeyStore.getInstance(keystoreType);
    FileInputStream in = null;

    try {
      // Opens the key store.
      in = new FileInputStream(keystoreFile);
      // KeyStore.load throws IOException for a wrong password or an unreadable format.
      keyStore.load(in, keystorePassword.toCharArray());

    } finally {
      // Runs whether opening or loading failed; in is still null when the file could not be
      // opened.
      Util.closeQuietly(in);
    }

    return keyStore;
  }

  /**
   * Returns the first alias for which isKeyEntry is true, in the order the store enumerates them;
   * a store with no key entry throws KeyStoreException.
   */
  private static String findPrivateKeyAlias(KeyStore keyStore) throws KeyStoreException {
    Enumeration<String> it = keyStore.aliases();
    while (it.hasMoreElements()) {
      String alias = it.nextElement();
      if (keyStore.isKeyEntry(alias)) {
        return alias;
      }
    }
    throw new KeyStoreException("Cannot find a private key entry");
  }

  private static class CredentialHolder {
    private final String alias;
    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    CredentialHolder(KeyStore keyStore, String alias, String password) throws GeneralSecurityException {
      this.alias = alias;
      // A wrong password makes getKey throw UnrecoverableKeyException, which is a
      // GeneralSecurityException.
      this.privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

      Certificate[] chain = keyStore.getCertificateChain(alias);
      // Each certificate is cast to X509Certificate, so a chain holding another certificate type
      // throws ClassCastException.
      X509Certificate[] x509CertificateChain = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
        x509CertificateChain[i] = (X509Certificate) chain[i];
      }
      this.certificateChain = x509CertificateChain;
    }

    final X509Certificate[] getCertificateChain() {
      return this.certificateChain;
    }

    final PrivateKey getPrivateKey() {
      return this.privateKey;
    }

    final String getAlias() {
      return this.alias;
    }
  }

  private static class ChosenKeyManager extends X509ExtendedKeyManager {
    private final CredentialHolder credentials;

    ChosenKeyManager(CredentialHolder credentials) {
      this.credentials = credentials;
    }

    /**
     * Key types, issuers and socket are ignored; the stored alias is always chosen.
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      return credentials.getAlias();
    }

    /**
     * The alias argument is ignored, so any alias gets the stored chain, and getPrivateKey below
     * behaves the same way.
     */
    public X509Certificate[] getCertificateChain(String alias) {
      return credentials.getCertificateChain();
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return new String[] { credentials.getAlias() };
    }

    public PrivateKey getPrivateKey(String alias) {
      return credentials.getPrivateKey();
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
      // Returning null here and in chooseServerAlias means no server credential is ever offered.
      return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return null;
    }

  }
}
