package com.drasatia.servlet.auth.digest;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;
import org.joda.time.DateTime;

/**
 * Generates a "nonce value" that we can use internally when authenticating a
 * user through the digest authentication scheme.
 * 
 * This digest generator uses a secret string as a salt into the resulting
 * string as well.
 * 
 */
public class NonceGenerator {
	/**
	 * HMAC key. A nonce validates only in a generator that holds the same secret.
	 */
	private final String mSecret;

	/**
	 * Uses string "seCreT" as secret
	 */
	public NonceGenerator() {
		this("seCreT");
	}

	/**
	 * @param pSecret
	 *            The secret used by the string generator.
	 */
	public NonceGenerator(String pSecret) {
		// An empty secret would give an empty HMAC key, so it is rejected up front.
		Validate.notEmpty(pSecret, "Secret may not be null or empty");
		this.mSecret = pSecret;
	}

	/**
	 * @param pSeconds
	 *            The number of seconds that this nonce should be valid
	 * @return the generated and base64 encoded, nonce value
	 */
	public String generate(int pSeconds) {
		DateTime now = new DateTime();
		// Expiry is truncated to whole seconds. For example, now at 10.750 s plus 120 s gives
		// 130.000 s, so a nonce can live up to one second less than requested.
		long expire = now.plusSeconds(pSeconds).withMillisOfSecond(0)
				.getMillis();
		// The plain nonce is "<expiry millis>:<hex HMAC>", e.g. "130000:" followed by 40 hex
		// digits. That text is then Base64-encoded.
		return base64Encode(format(expire, ":"));
	}

	/**
	 * Decodes a base 64 encoded nonce and checks whether it is still valid.
	 * 
	 * @param pNonce
	 *            a "real" base 64 encoded nonce that has been transmitted by
	 *            the client.
	 * @return <code>true</code> if the nonce is well formed and not expired
	 */
	public boolean isStillValid(String pNonce) {
		// Any decoded text is passed on, and only isValid decides.
		String decryptedNonce = base64Decode(pNonce);
		return isValid(decryptedNonce, ":");
	}

	/**
	 * Helper to isStillValid() to decode a base 64 string to it's plain text
	 * counterpart.
	 * 
	 * @param pNonce
	 *            the base 64 encoded nonce
	 * @return the decoded nonce
	 */
	private String base64Decode(String pNonce) {
		// The decoded text is expected to contain only ASCII digits, a colon and hex digits.
		return new String(Base64.decodeBase64(pNonce.getBytes(Charset
				.forName("UTF-8"))));
	}

	/**
	 * Formats a nonce value using the {@link #mSecret} and the supplied "now +
	 * seconds" value supplied through <code>pExpire</code>.
	 * 
	 * @param pExpire
	 *            The epoch in millis when this nonce is to be valid to. Epoch
	 *            00:00:00 UTC, Thursday, 1 January 1970.
	 * @param pDelimiter
	 *            The delimiter to place in between various portions of the
	 *            nonce.
	 * @return Format a nonce value
	 */
	private String format(long pExpire, String pDelimiter) {
		StringBuilder builder = new StringBuilder();
		builder.append(pExpire);
		builder.append(pDelimiter);
		// The HMAC covers the expiry and the delimiter, so an altered expiry no longer matches its
		// hash.
		builder.append(sha(pExpire, pDelimiter));
		return builder.toString();
	}

	/**
	 * Formats a HMAC-SHA1 hash, based on the format supplied (and the
	 * <code>pExpire</code> and {@link #mSecret} variables)
	 * 
	 * @param pExpire
	 *            the expiry epoch in millis
	 * @param pDelimiter
	 *            the delimiter placed after the expiry
	 * @return the hex encoded HMAC-SHA1 hash
	 */
	private String sha(long pExpire, String pDelimiter) {
		Charset utf8 = Charset.forName("UTF-8");
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(mSecret.getBytes(utf8), "HmacSHA1"));
			// Signs "<expire><delimiter>", which is the same text as the nonce prefix, e.g.
			// "130000:".
			byte[] raw = mac.doFinal(String.format("%s%s", pExpire,
					pDelimiter).getBytes(utf8));
			return new String(Hex.encodeHex(raw));
		} catch (GeneralSecurityException e) {
			// Wraps algorithm or key errors as unchecked errors. They do not depend on the nonce
			// given.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Converts the string to it's corresponding base64 encoded value.
	 * 
	 * @param pValue
	 *            The value to encode in utf8 and then encode the bytes.
	 * @return the base 64 encoded value
	 */
	private String base64Encode(String pValue) {
		return new String(Base64.encodeBase64(pValue.getBytes(Charset
				.forName("UTF-8"))));
	}

	/**
	 * Asserts that the <code>pFormattedString</code> supplied follow the
	 * conventions of this generator, using <code>pDelimiter</code> to separate
	 * the sha encoded value from the epoch value.
	 * 
	 * @param pFormattedString
	 *            the decoded nonce
	 * @param pDelimiter
	 *            the delimiter between the epoch and the hash
	 * @return <code>true</code> if the nonce is not expired and its hash matches
	 */
	boolean isValid(String pFormattedString, String pDelimiter) {
		boolean valid = false;
		// split treats the delimiter as a regular expression, and ":" has no special meaning
		// there. The limit of 2 splits only at the first occurrence.
		String[] parts = pFormattedString.split(pDelimiter, 2);
		if (parts.length == 2) { // only two of these are valid, epoch and
			// shaEncodedValue
			long expire = NumberUtils.toLong(parts[0], -1);
			if (expire != -1) {
				DateTime expires = new DateTime(expire);
				// Expired nonces fail before any hashing is done.
				if (expires.isAfterNow()) { // not stale
					String shaHashedSecret = parts[1];
					String rehashedSecret = sha(expire, pDelimiter);
					Charset utf8 = Charset.forName("UTF-8");
					// Compares in constant time, so timing does not reveal how many leading bytes
					// match.
					valid = MessageDigest.isEqual(
							rehashedSecret.getBytes(utf8),
							shaHashedSecret.getBytes(utf8));
				}
			}
		}
		return valid;
	}
}
