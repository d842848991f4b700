/*
 * Computes a message digest of a DigestJob's input stream with the job's algorithm and stores the
 * resulting bytes on the job. digest wraps this for a string input and returns the toHex string.
 */
package jp.ralravex.smaad.util.digest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public final class Digester {
	public static String digest(String input, DigestAlgorithm algorithm) throws UnsupportedEncodingException {
		DigestJob job = new DigestJob();
		job.setInputString(input);
		job.setAlgorithm(algorithm);
		fillDigest(job);
		return job.getOutputString();
	}

	public static void fillDigest(DigestJob job) {
		try {
			MessageDigest digest = MessageDigest.getInstance(job.getAlgorithm().getAlgorithmName());

			InputStream is = job.getInput();
			byte[] buf = new byte[8192];
			int len = -1;

			while ((len = is.read(buf, 0, buf.length)) != -1) {
				digest.update(buf, 0, len);
			}

			job.setOutputBytes(digest.digest());
			job.closeIfAutoClose();
		} catch (Exception e) {
			// Any failure returns without setting output bytes or calling closeIfAutoClose. That
			// includes an unknown algorithm name or a read error.
			return;
		}
	}
}
