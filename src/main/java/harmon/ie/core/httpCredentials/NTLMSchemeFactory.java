/*
 * Each newInstance gives a new NTLMScheme over a new JCIFSEngine. The scheme drives the handshake:
 * it calls generateType1Msg for the opening header, then generateType3Msg with the Base64
 * challenge the server answered with. The engine has no fields, so each message depends only on
 * its arguments.
 */
package harmon.ie.core.httpCredentials;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * httpclient's NTLM scheme, with JCIFS making the NTLM messages (it takes the null workstation
 * that DualBasicAndNTCredentials gives).
 */
public class NTLMSchemeFactory implements AuthSchemeFactory {
	public AuthScheme newInstance(HttpParams params) {
		return new NTLMScheme(new JCIFSEngine());
	}

	private static class JCIFSEngine implements NTLMEngine {
		/**
		 * The opening message asks for 56- and 128-bit keys, NTLM2 session security, always-sign
		 * and the target name. The third message is built from the challenge's flags, not from
		 * these.
		 */
		private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
				| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NtlmFlags.NTLMSSP_REQUEST_TARGET;

		public String generateType1Msg(String domain, String workstation) {
			return Base64.encode(new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray());
		}

		public String generateType3Msg(String username, String password, String domain, String workstation, String challenge)
				throws NTLMEngineException {
			Type2Message type2Message;
			try {
				type2Message = new Type2Message(Base64.decode(challenge));
			} catch (IOException e) {
				// NTLMEngine lets only NTLMEngineException out, so a challenge that JCIFS cannot
				// parse is wrapped in one.
				throw new NTLMEngineException("Invalid NTLM type 2 message", e);
			}
			// the target type flags of the challenge are not sent back
			int type3Flags = type2Message.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
			// JCIFS takes its arguments in this order: challenge, password, domain, user name,
			// workstation, then flags.
			return Base64.encode(new Type3Message(type2Message, password, domain, username, workstation, type3Flags).toByteArray());
		}
	}
}
