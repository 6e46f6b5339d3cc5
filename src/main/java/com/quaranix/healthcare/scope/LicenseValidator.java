package com.quaranix.healthcare.scope;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Checks license.xml: its key must be a SHA256withRSA signature, in Base64, of its licensee text
 * under the public key held here. The verdict for a stream already read is remembered, since the
 * same stream is handed in again on every later call.
 */
class LicenseValidator {
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsUCWAIgCI/anB5Op0+/B"
			+ "g3iedtpI2zCY0GO6vnwuXk3N/PwPdA8tGB7CSmk5aCdf7dYK3jFnnlZ2mSPOr9Dr"
			+ "Px89CSyigvLe/8PfbWcnv1QsD54suWOQnpSFQi6MtZ0cLG28/UobVilzEwwKGhB8"
			+ "DXlkaAHQ5FS04udHFgSozShj9VpNIl8xyNdv/1TSCAvTlgkAoyeR0Ii2S+FtKD8q"
			+ "3kd9qtiW01k43Q/XqdI652MNruhCeNSNadvvNHhLsz/7W59zmzLdd45HE0NiTSx5"
			+ "XbMgqJ7VYFd5U4tiDpDO/LdoWrGyqlURWrM+zTHA9w1umN7/UuR6IuZ3Fm6Yc8JKiQIDAQAB";

	/**
	 * Compared by identity, so a new stream with the same content is parsed again.
	 */
	private InputStream checkedStream;
	private boolean verdict;

	/**
	 * True only for a readable license.xml whose key verifies; throws nothing checked.
	 */
	synchronized boolean validate(InputStream stream) {
		// A null stream never hits the cache; parsing it throws, and the result is false.
		if (stream != null && stream == checkedStream) {
			return verdict;
		}

		boolean valid = false;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document document = factory.newDocumentBuilder().parse(stream);
			// Only the first licensee and key elements count. The licensee text is signed exactly
			// as it stands, surrounding whitespace included.
			String licensee = text(document, "licensee");
			String key = text(document, "key");
			if (licensee != null && key != null) {
				PublicKey publicKey = KeyFactory.getInstance("RSA")
						.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initVerify(publicKey);
				signature.update(licensee.getBytes(StandardCharsets.UTF_8));
				// The MIME decoder skips line breaks inside the key.
				valid = signature.verify(Base64.getMimeDecoder().decode(key.trim()));
			}
		} catch (Exception e) {
			valid = false;
		}

		// A failed check is cached too, so the same stream stays rejected.
		checkedStream = stream;
		verdict = valid;
		return valid;
	}

	private static String text(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
