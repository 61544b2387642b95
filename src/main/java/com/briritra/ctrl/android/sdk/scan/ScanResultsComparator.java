/*
 * Orders scan results by descending RSSI, so a result at -40 comes before one at -70.
 */
package com.briritra.ctrl.android.sdk.scan;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.Comparator;

@PrivateApi
class ScanResultsComparator implements Comparator<CtrlScanResult> {
    @Override
    public int compare(final CtrlScanResult o1, final CtrlScanResult o2) {
        // strongest signal first
        return Integer.compare(o2.rssi(), o1.rssi());
    }
}
