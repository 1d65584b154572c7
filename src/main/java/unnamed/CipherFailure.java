package unnamed;

/** Unchecked, and unrelated to CipherException: RecordRow catches both. */
public class CipherFailure extends RuntimeException
{
}
