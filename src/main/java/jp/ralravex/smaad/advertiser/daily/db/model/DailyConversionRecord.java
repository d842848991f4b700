package jp.ralravex.smaad.advertiser.daily.db.model;

import jp.ralravex.smaad.util.model.Entity;

public class DailyConversionRecord extends Entity {
	private int conversionNumber = 0;  //連番
	private long conversionDate = 0L;  //Conversionした日
	private int status = 0;	//ステータス
	
	public DailyConversionRecord() {
		super();
	}
	public int getConversionNumber() {
		return conversionNumber;
	}
	/**
	 * @param conversionNumber セットする conversionNumber
	 */
	public void setConversionNumber(int conversionNumber) {
		this.conversionNumber = conversionNumber;
	}
	/**
	 * @param conversionDate セットする conversionDate
	 */
	public void setConversionDate(long conversionDate) {
		this.conversionDate = conversionDate;
	}
	/**
	 * @return conversionDate
	 */
	public long getConversionDate() {
		return conversionDate;
	}
	/**
	 * @param status セットする status
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * @return status
	 */
	public int getStatus() {
		return status;
	}
	
}
