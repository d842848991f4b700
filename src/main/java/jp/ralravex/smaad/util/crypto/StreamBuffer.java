/*
 * Holds the input and output streams that a processing step reads from and writes to, with helpers
 * that load input from strings or bytes and read in-memory output back. Setting a stream records
 * whether it is a byte-array stream. close skips those streams, so results written to a
 * ByteArrayOutputStream stay readable after an auto-close. getOutput creates such an in-memory
 * output on first use when none was set.
 */
package jp.ralravex.smaad.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class StreamBuffer {

	protected String encoding = "UTF-8";

	private boolean inputInMemory = false;
	protected InputStream input = null;

	private boolean outputInMemory = false;
	protected OutputStream output = null;

	/** 処理が終了した後に自動的にInputStream, OutputStreamをClose()するかのフラグ。 */
	private boolean autoClose = true;

	/**
	 * Each byte becomes two lowercase hex digits after masking with 0xff: 0x0A gives "0a" and -1
	 * gives "ff". An empty array gives an empty string.
	 */
	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (byte b : data) {
			String hh = Integer.toHexString(b & 0xff);
			if (hh.length() != 2) sb.append("0");
			sb.append(hh);
		}
		return sb.toString();
	}

	public String getEncoding() {
		return encoding;
	}

	public void setInput(InputStream input) {
		this.inputInMemory = (input != null && (input instanceof ByteArrayInputStream));
		this.input = input;
	}

	public void setOutput(OutputStream output) {
		this.outputInMemory = (output != null && (output instanceof ByteArrayOutputStream));
		this.output = output;
	}

	/**
	 * A null or empty encoding falls back to the platform default charset.
	 */
	public void setInputString(String source) throws UnsupportedEncodingException {
		if (this.encoding == null || this.encoding.length() == 0)
			this.setInput(new ByteArrayInputStream(source.getBytes()));
		else
			this.setInput(new ByteArrayInputStream(source.getBytes(this.encoding)));
	}

	public void setInputBytes(byte[] source) {
		this.setInput(new ByteArrayInputStream(source));
	}

	/**
	 * The range is copied, so later changes to source do not reach the input. An out-of-range
	 * start or length throws from System.arraycopy.
	 */
	public void setInputRange(byte[] source, int start, int length) {
		byte[] temp = new byte[length];
		System.arraycopy(source, start, temp, 0, length);
		this.setInput(new ByteArrayInputStream(temp));
	}

	public InputStream getInput() {
		return this.input;
	}

	/**
	 * Seeds a new in-memory output with value, so later writes are appended after it.
	 */
	public void setOutputBytes(byte[] value) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(value);
		this.setOutput(output);
	}

	public OutputStream getOutput() {
		if (output == null) this.setOutput(new ByteArrayOutputStream());
		return this.output;
	}

	public boolean isAutoClose() {
		return this.autoClose;
	}

	public void closeIfAutoClose() {
		if (this.isAutoClose()) this.close();
	}

	/**
	 * Each stream is closed in its own try, so a failure on one still lets the other close. A
	 * stream whose close throws keeps its field set.
	 */
	public void close() {
		try {
			if (this.output != null && !this.outputInMemory) {
				this.output.close();
				this.output = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (this.input != null && !inputInMemory) {
				this.input.close();
				this.input = null;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.close();
	}

	/**
	 * Returns null when output is unset, is not a ByteArrayOutputStream, or cannot be decoded.
	 */
	public String getOutputString() {
		String result = null;
		try {
			if (this.output != null && this.outputInMemory) {
				ByteArrayOutputStream baos = (ByteArrayOutputStream) this.output;
				if (this.encoding == null || this.encoding.length() == 0)
					result = new String(baos.toByteArray());
				else
					result = new String(baos.toByteArray(), this.encoding);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Returns null unless the output is held in memory.
	 */
	public byte[] getOutputBytes() {
		byte[] result = null;
		try {
			if (this.output != null && this.outputInMemory) {
				result = ((ByteArrayOutputStream) this.output).toByteArray();
			}
		} catch (Exception ex) {
		}
		return result;
	}
}
