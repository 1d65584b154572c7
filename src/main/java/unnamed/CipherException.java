/*
 * A checked exception carrying a message, thrown by Cipher.decrypt.
 */
package unnamed;

public class CipherException extends Exception
{
    public CipherException(String message)
    {
        super(message);
    }
}
