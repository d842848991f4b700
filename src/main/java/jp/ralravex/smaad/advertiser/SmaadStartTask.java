/*
 * Runnable that SPSmaad.onCreate starts on a new thread. It passes the SPSmaad's conversion state
 * to SPConversionManager.sendConversion.
 */
package jp.ralravex.smaad.advertiser;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;

class SmaadStartTask implements Runnable {
    final SPSmaad smaad;

    SmaadStartTask(SPSmaad smaad) {
        this.smaad = smaad;
    }

    @Override
    public void run() {
        // conversion
        SPConversionManager.sendConversion(this.smaad.conversionParameter);
    }
}
