package harmon.ie.core.httpCredentials;

/**
 * NTLM through httpclient's own NTLM scheme and engine.
 */
public class NTLMSchemeFactory extends org.apache.http.impl.auth.NTLMSchemeFactory {
}
