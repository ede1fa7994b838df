package de.is2.upad.security;

import de.is2.upad.logging.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks that a text comes from the backend: its checksum is the SHA256withRSA signature made
 * with the backend's private key.
 */
@Component
@Scope("singleton")
public class RSAEncryptionUtil {

	/** The backend's public key, Base64 of its X.509 encoding */
	@Value("${upad.backend.publickey}")
	private String backendPublicKey;

	/**
	 * @param key the text
	 * @param checksum the Base64 signature of the text
	 * @return true if the checksum is the backend's signature of the text
	 * @throws IllegalArgumentException if the checksum or the public key is not Base64
	 */
	public boolean checkBlockWithEncryptedChecksum(String key, String checksum) throws GeneralSecurityException {
		if (StringUtils.isBlank(backendPublicKey)) {
			Log.jlog.error("upad.backend.publickey is not set, no checksum can be verified");
			return false;
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(backendPublicKey.trim()))));
		signature.update(key.getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.getDecoder().decode(checksum));
	}
}
