/*
 * Holds one frequency conversion log row: its number, date and status, plus the id field inherited
 * from Entity, which FrequencyLogDb fills in and deletes by. Every field starts at 0, and status 0
 * is the value FrequencyLogDb.queryUnsent treats as unsent.
 */
package jp.ralravex.smaad.advertiser.frequency.db.model;

import jp.ralravex.smaad.util.model.Entity;

/**
 * 
 * 回数課金での利用モデル
 * 
 */
public class ConversionLog extends Entity {

	private int conversionNumber = 0;
	private long conversionDate = 0;
	private int status = 0;

	public int getConversionNumber() {
		return this.conversionNumber;
	}

	public void setConversionNumber(int conversionNumber) {
		this.conversionNumber = conversionNumber;
	}

	public void setConversionDate(long conversionDate) {
		this.conversionDate = conversionDate;
	}

	public long getConversionDate() {
		return this.conversionDate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}
}
