/*
 * Runnable that SPSmaad.onResume starts on a new thread. It sleeps five seconds, ignoring any
 * interruption, then runs the after-launch conversion check with the SPSmaad's conversion state.
 */
package jp.ralravex.smaad.advertiser;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;

class SmaadLaunchCheckTask implements Runnable {
    final SPSmaad smaad;

    SmaadLaunchCheckTask(SPSmaad smaad) {
        this.smaad = smaad;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(5000);
        } catch (Exception ex) {
        }

        // check conversion after launch
        SPConversionManager.checkAfterLaunchConversion(this.smaad.conversionParameter);
    }
}
