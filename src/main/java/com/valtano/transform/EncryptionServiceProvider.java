package com.valtano.transform;

/**
 * Implemented by classes registered at the manager's extension point.
 */
public interface EncryptionServiceProvider
{

    /**
     * Convert an encrypted password to its decrypted form.
     *
     * @param encryptedPassword
     */
    String decryptPassword(String encryptedPassword);

    /**
     * Convert a password to its encrypted form.
     *
     * @param password
     */
    String encryptPassword(String password);
}
