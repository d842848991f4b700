/*
 * Lists the manifest meta-data names the code reads; each constant carries a string equal to its
 * own name, which ApplicationMetaData uses as the lookup key.
 */
package jp.ralravex.smaad.util;

/**
 * 各種設定用キー
 */
public enum ConfigKey {
    SMAAD_APP_ID			( "SMAAD_APP_ID" ),
    SMAAD_SCHEME			( "SMAAD_SCHEME" ),
    SMAAD_HOST				( "SMAAD_HOST" ),
    SMAAD_URL				( "SMAAD_URL" ),
    SMAAD_PACKAGENAME               ( "SMAAD_PACKAGENAME" ),
    SMAAD_CHECK_MOBILEIDENTITY      ( "SMAAD_CHECK_MOBILEIDENTITY" ),
	SMAAD_CHECK_NATURALINFLOW       ( "SMAAD_CHECK_NATURALINFLOW" ),
    SMAAD_USE_ADVERTISING_ID      ( "SMAAD_USE_ADVERTISING_ID" )
	;
	
	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private String value;
	
	//---------------------------------------------------------------------------------
	//  constructor
	//---------------------------------------------------------------------------------
	private ConfigKey( final String value ) {
        this.value = value;
	}

	/**
	 * Package-private, so only code in this package, such as ApplicationMetaData, can turn a key
	 * into its manifest name.
	 */
	String getValue()
	{
		return value;
	}
}
