/*
 * Checks a signed release manifest and turns it into a ReleaseManifest. verifyAndParse parses the
 * bytes strictly and checks the signature list. It then verifies the entry carrying the pinned key
 * ID over a canonical envelope of its algorithm, key ID and the signed object. Only after that
 * succeeds does parseManifest enforce exact member sets, fixed constants, text and URL rules and
 * the validity window against the clock, and compute a digest of the signed object. The pinned key
 * bytes and ID are fixed at construction.
 */
package app.zalnemex.update;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Verifies the stable Android release manifest.
 *
 * <p>Checks the Ed25519 signature of the pinned key over the canonical signed
 * envelope, the exact field set, the APK URL policy, the digest format and the
 * publication validity period.
 */
public final class ManifestVerifier {
	private static final Set<String> TOP_LEVEL_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("signed", "signatures")));
	private static final Set<String> SIGNATURE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("key_id", "algorithm", "signature")));
	private static final Set<String> MANIFEST_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"format", "product", "channel", "package_name", "sequence", "version_name", "version_code",
		"release_date", "whats_new", "apk", "published_at", "expires_at"
	)));
	private static final Set<String> APK_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("url", "size", "sha256")));
	/**
	 * Key IDs are 1 to 64 characters and start with a letter or digit.
	 */
	private static final Pattern KEY_ID_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");
	private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z");
	private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");
	/**
	 * Compared byte for byte with the first 12 bytes of a 44-byte decoded key. Only the 32 bytes
	 * after it are kept.
	 */
	private static final byte[] ED25519_SPKI_PREFIX = {
		0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
	};
	private final byte[] publicKey;
	private final String pinnedKeyId;
	/**
	 * Injected so that expiry checks can run against a fixed time.
	 */
	private final Clock clock;

	public ManifestVerifier(String pinnedKeyId, String base64PublicKey) {
		this(pinnedKeyId, base64PublicKey, Clock.systemUTC());
	}

	/**
	 * Throws IllegalArgumentException for a bad key ID or key encoding, so a constructed verifier
	 * always holds a 32-byte key.
	 */
	public ManifestVerifier(String pinnedKeyId, String base64PublicKey, Clock clock) {
		if (!KEY_ID_PATTERN.matcher(pinnedKeyId).matches()) throw new IllegalArgumentException("Invalid pinned key ID");
		this.pinnedKeyId = pinnedKeyId;
		this.publicKey = decodePublicKey(base64PublicKey);
		this.clock = clock;
	}

	private static byte[] decodePublicKey(String encoded) {
		var key = Base64Decoder.decodeStandard(encoded);
		// A 32-byte decode is taken as the raw key, and a 44-byte decode must carry the fixed SPKI
		// prefix. Any other length fails.
		if (key.length == 32) return key;
		if (key.length == ED25519_SPKI_PREFIX.length + 32) {
			for (int i = 0; i < ED25519_SPKI_PREFIX.length; i++) {
				if (key[i] != ED25519_SPKI_PREFIX[i]) throw new IllegalArgumentException("Invalid Ed25519 SPKI key");
			}
			return Arrays.copyOfRange(key, ED25519_SPKI_PREFIX.length, key.length);
		}
		throw new IllegalArgumentException("Ed25519 public key must contain 32 raw bytes or SPKI DER");
	}

	public ReleaseManifest verifyAndParse(byte[] manifestBytes)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Empty input and input above 16384 bytes are rejected before any parsing.
		if (manifestBytes.length == 0 || manifestBytes.length > 16384) {
			throw new IOException("Manifest size is invalid");
		}
		var root = JsonParser.parse(manifestBytes);
		requireKeys(root, TOP_LEVEL_KEYS);
		var signed = requireObject(root.get("signed"));
		var signatures = requireList(root.get("signatures"));
		// Allows one to four signature entries.
		if (signatures.isEmpty() || signatures.size() > 4) throw new IOException("Invalid signature count");

		var seen = new HashSet<String>();
		boolean pinnedSignatureVerified = false;
		for (var rawSignature : signatures) {
			var signature = requireObject(rawSignature);
			requireKeys(signature, SIGNATURE_KEYS);
			var keyId = requireString(signature.get("key_id"));
			var algorithm = requireString(signature.get("algorithm"));
			var encodedSignature = requireString(signature.get("signature"));
			// seen.add returns false for a repeated ID, so the pinned ID can appear at most once
			// and its signature is checked at most once.
			if (!KEY_ID_PATTERN.matcher(keyId).matches() || !seen.add(keyId)) {
				throw new IOException("Invalid or duplicate signature key ID");
			}
			byte[] sig;
			try {
				sig = Base64Decoder.decodeUrlSafe(encodedSignature);
			} catch (IllegalArgumentException e) {
				throw new IOException("Malformed signature encoding", e);
			}
			// Every entry, pinned or not, must decode as unpadded base64url to exactly 64 bytes.
			// Entries for other key IDs are then skipped without verification.
			if (sig.length != 64) throw new IOException("Invalid signature length");
			if (!pinnedKeyId.equals(keyId)) continue;
			// The algorithm is checked only on the pinned entry.
			if (!"Ed25519".equals(algorithm)) throw new IOException("Invalid signature algorithm");
			// Insertion order does not matter here, because canonicalBytes sorts the keys into
			// algorithm, key_id, signed.
			var envelope = new LinkedHashMap<String, Object>();
			envelope.put("algorithm", algorithm);
			envelope.put("key_id", keyId);
			envelope.put("signed", signed);
			var envelopeBytes = CanonicalJson.canonicalBytes(envelope);
			// A failed verification leaves the flag false and the loop continues, so the error is
			// raised after the loop.
			if (verifySignature(envelopeBytes, sig)) {
				pinnedSignatureVerified = true;
			}
		}
		if (!pinnedSignatureVerified) throw new IOException("No pinned signature verified");
		// parseManifest runs only once the pinned signature has verified.
		return parseManifest(signed);
	}

	private ReleaseManifest parseManifest(Map<String, Object> signed)
		throws IOException, NoSuchAlgorithmException {
		requireKeys(signed, MANIFEST_KEYS);
		requireEquals(signed, "format", "zalnemex-android-release-v1");
		requireEquals(signed, "product", "zalnemex-android");
		requireEquals(signed, "channel", "stable");
		requireEquals(signed, "package_name", "app.zalnemex");

		var sequence = requireInteger(signed.get("sequence"), Long.MAX_VALUE);
		var versionName = requireText(signed.get("version_name"), 1, 50, false, false);
		// The cap of 2100000000 is below Integer.MAX_VALUE, so the int cast can't overflow.
		var versionCode = (int) requireInteger(signed.get("version_code"), 2100000000L);
		var releaseDate = requireString(signed.get("release_date"));
		if (!DATE_PATTERN.matcher(releaseDate).matches()) throw new IOException("Invalid release date");
		// LocalDate.parse rejects a well-formed but impossible day, such as the 30th of February,
		// by throwing DateTimeParseException.
		try {
			if (!LocalDate.parse(releaseDate).toString().equals(releaseDate)) {
				throw new IOException("Invalid release date");
			}
		} catch (DateTimeParseException e) {
			throw new IOException("Invalid release date", e);
		}
		var whatsNew = parseWhatsNew(signed.get("whats_new"));

		var apk = requireObject(signed.get("apk"));
		requireKeys(apk, APK_KEYS);
		var rawUrl = requireString(apk.get("url"));
		// Over-long URLs are rejected before URI parsing.
		if (rawUrl.length() > 1000) throw new IOException("APK URL is too long");
		URI apkUri;
		try {
			apkUri = new URI(rawUrl);
		} catch (Exception e) {
			throw new IOException("Invalid APK URL", e);
		}
		// Accepts only absolute https URLs with a host, no user info, query or fragment, and a
		// path ending in ".apk". For example, appending "?v=2" makes the URL fail.
		if (!apkUri.isAbsolute() || !"https".equals(apkUri.getScheme()) || apkUri.getHost() == null
			|| apkUri.getUserInfo() != null || apkUri.getQuery() != null || apkUri.getFragment() != null
			|| apkUri.getPath() == null || !apkUri.getPath().endsWith(".apk")) {
			throw new IOException("Invalid APK URL");
		}
		var apkSize = requireInteger(apk.get("size"), Long.MAX_VALUE);
		var apkSha256 = requireString(apk.get("sha256"));
		// The digest must be 64 lowercase hex characters, so uppercase hex is rejected.
		if (!SHA256_PATTERN.matcher(apkSha256).matches()) throw new IOException("Invalid APK digest");

		var publishedAt = parseTimestamp(signed.get("published_at"));
		var expiresAt = parseTimestamp(signed.get("expires_at"));
		var validity = Duration.between(publishedAt, expiresAt).getSeconds();
		// The window must be between one day (86400 s) and 120 days (10368000 s). A two-day window
		// gives 172800 s and passes, and an expiry before publication gives a negative value and
		// fails.
		if (validity < 86400 || validity > 120 * 86400) throw new IOException("Invalid publication validity period");
		// Only the expiry is compared with the clock, and an expiry equal to the current instant
		// counts as expired.
		if (!expiresAt.isAfter(Instant.now(clock))) throw new IOException("Manifest has expired");

		// Hashes the canonical bytes of the signed object rather than the raw input, so formatting
		// differences in the received file don't change the 64-character hex digest.
		var canonicalDigest = MessageDigest.getInstance("SHA-256").digest(CanonicalJson.canonicalBytes(signed));
		return new ReleaseManifest(sequence, versionName, versionCode, releaseDate, whatsNew, apkUri,
			apkSize, apkSha256, toHex(canonicalDigest));
	}

	/**
	 * Release notes must be 1 to 1000 code points and already in NFC. Line feeds are allowed.
	 */
	public static String parseWhatsNew(Object value) throws IOException {
		return requireText(value, 1, 1000, true, true);
	}

	/**
	 * A new key and engine are built on each call, so no verifier state carries over between
	 * calls. Returns false for a signature that does not match.
	 */
	private boolean verifySignature(byte[] data, byte[] signature)
		throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Ed25519 verification with the pinned raw public key; the engine is
		// given the digest algorithm named by the curve parameters.
		var requested = net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable.getByName("Ed25519");
		var verificationKey = new net.i2p.crypto.eddsa.EdDSAPublicKey(new net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec(publicKey, requested));
		Signature verifier = new net.i2p.crypto.eddsa.EdDSAEngine(MessageDigest.getInstance(requested.getHashAlgorithm()));
		verifier.initVerify(verificationKey);
		verifier.update(data);
		return verifier.verify(signature);
	}

	/**
	 * Set equality ignores order but fails on missing members and on extra ones alike.
	 */
	private static void requireKeys(Map<String, Object> value, Set<String> expected) throws IOException {
		if (!value.keySet().equals(expected)) throw new IOException("Missing or additional object members");
	}

	private static void requireEquals(Map<String, Object> value, String key, String expected) throws IOException {
		if (!expected.equals(requireString(value.get(key)))) throw new IOException("Unexpected " + key);
	}

	private static Map<String, Object> requireObject(Object value) throws IOException {
		if (!(value instanceof Map<?, ?> map)) throw new IOException("Expected object");
		return (Map<String, Object>) map;
	}

	private static List<Object> requireList(Object value) throws IOException {
		if (!(value instanceof List<?> list)) throw new IOException("Expected array");
		return (List<Object>) list;
	}

	private static String requireString(Object value) throws IOException {
		if (!(value instanceof String s)) throw new IOException("Expected string");
		return s;
	}

	private static long requireInteger(Object value, long max) throws IOException {
		if (!(value instanceof Long l)) throw new IOException("Expected integer");
		// Zero and negative values are rejected, as is anything above max.
		if (l < 1 || l > max) throw new IOException("Integer is out of range");
		return l;
	}

	private static String requireText(Object value, int minimumCodePoints, int maximumCodePoints,
									  boolean allowLineFeed, boolean requireNormalized)
		throws IOException {
		var text = requireString(value);
		// Length is counted in code points, so a character outside the BMP counts once even though
		// it takes two chars.
		int codePoints = text.codePointCount(0, text.length());
		if (codePoints < minimumCodePoints || codePoints > maximumCodePoints
			|| hasEdgeWhitespace(text)
			|| (requireNormalized && !Normalizer.isNormalized(text, Normalizer.Form.NFC))) {
			throw new IOException("Invalid text field");
		}
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			int type = Character.getType(cp);
			// Tab and carriage return are CONTROL characters and are always rejected. A line feed
			// passes only when allowLineFeed is true.
			if (type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE
				|| type == Character.PRIVATE_USE || type == Character.UNASSIGNED) {
				if (!allowLineFeed || cp != '\n') throw new IOException("Invalid text field");
			}
			i += Character.charCount(cp);
		}
		return text;
	}

	private static boolean hasEdgeWhitespace(String value) {
		// The empty check guards codePointAt. In requireText, empty text is already rejected when
		// the minimum is 1, because the || short-circuits first.
		return !value.isEmpty()
			&& (Character.isWhitespace(value.codePointAt(0))
				|| Character.isWhitespace(value.codePointBefore(value.length())));
	}

	private static Instant parseTimestamp(Object value) throws IOException {
		var text = requireString(value);
		// The pattern allows only whole seconds with a trailing Z. Instant.parse then rejects
		// out-of-range fields such as hour 25.
		if (!TIMESTAMP_PATTERN.matcher(text).matches()) throw new IOException("Invalid UTC timestamp");
		try {
			return Instant.parse(text);
		} catch (DateTimeParseException e) {
			throw new IOException("Invalid UTC timestamp", e);
		}
	}

	public static String toHex(byte[] value) {
		var out = new StringBuilder(value.length * 2);
		// Masking with 0xff turns negative bytes into 0–255, so (byte) -1 becomes "ff".
		// Locale.ROOT keeps the digits ASCII.
		for (var b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return out.toString();
	}
}
