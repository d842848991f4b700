/*
 * Supplies the mode text of a transformation; NONE and ECB both give "ECB".
 */
package jp.ralravex.smaad.util.crypto.cipher;

public enum CipherMode {
	
	NONE("ECB"),
	ECB("ECB"),
	CBC("CBC");
	
	private String name;
	
	CipherMode(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
