/*
 * Supplies the padding text that CipherSession.getTransformation places after the mode.
 */
package jp.ralravex.smaad.util.crypto.cipher;

public enum Padding {

	NONE("PKCS7Padding"),
	PKCS5Padding("PKCS5Padding"),
	PKCS7Padding("PKCS7Padding"),
	ZeroBytePadding("ZeroBytePadding");

	private String name;

	Padding(String name)  {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
