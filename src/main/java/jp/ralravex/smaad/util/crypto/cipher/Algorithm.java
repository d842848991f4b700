/*
 * Lists cipher algorithms with their JCE names and allowed key sizes in bits. Each inner array is
 * either one exact size or an inclusive {min, max} range, which is how CipherOps.buildKeySpec
 * reads it.
 */
package jp.ralravex.smaad.util.crypto.cipher;

public enum Algorithm {

	DES("DES", new int[][]{{56}}),
	DESede("DESede", new int[][]{{168}}),
	Blowfish("Blowfish", new int[][]{{32, 448}}),
	AES("AES", new int[]{128}, new int[]{192}, new int[]{256}),
	RC2("RC2", new int[][]{{1, 1024}}),
	RC4("RC4", new int[][]{{40, 2048}}),
	RC5("RC5", new int[][]{{1, 128}});

	private String name;
	private int[][] keySizes;

	Algorithm(String name, int[]... keySizes) {
		this.name = name;
		this.keySizes = keySizes;
	}

	public String getName() {
		return name;
	}

	public int[][] getKeySizes() {
		return keySizes;
	}
}
