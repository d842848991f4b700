/*
 * Maps each constant to an algorithm name string, "MD5" or "SHA-1", which getAlgorithmName
 * returns.
 */
package jp.ralravex.smaad.util.digest;

public enum DigestAlgorithm {

	MD5("MD5"),
	SHA1("SHA-1");

	private String algorithmName;

	DigestAlgorithm(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	public String getAlgorithmName() {
		return algorithmName;
	}
}
