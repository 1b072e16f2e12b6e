/*
 * Issues random 64-bit nonces from SecureRandom and remembers them in a set until removed; both
 * methods lock the class, so callers on different threads share one consistent set.
 */
package jp.syronor.billing.gplay.inapp;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * 復元要求に付ける使い捨ての数（nonce）を保持します。
 */
final class NonceStore {
	private static final SecureRandom random = new SecureRandom();
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	static synchronized long generateNonce() {
		long nonce = random.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	static synchronized void removeNonce(long nonce) {
		knownNonces.remove(nonce);
	}
}
