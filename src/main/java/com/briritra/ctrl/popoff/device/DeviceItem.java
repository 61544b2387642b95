/*
 * Models the rows of the device list: a plain DeviceItem is the wake placeholder, and an Item
 * wraps one scan result with a changeable checked flag. The Type tag is fixed at construction, and
 * the adapter switches on it.
 */
package com.briritra.ctrl.popoff.device;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.scan.CtrlScanResult;

class DeviceItem {

    public static @NonNull DeviceItem wake() {
        return new DeviceItem(Type.WAKE);
    }

    public static @NonNull Item item(@NonNull CtrlScanResult scanResult) {
        return new Item(scanResult);
    }

    private final Type type;

    DeviceItem(@NonNull Type type) {
        this.type = type;
    }

    public final @NonNull Type type() {
        return type;
    }

    static class Item extends DeviceItem {

        private final CtrlScanResult scanResult;
        /**
         * Not part of equals or hashCode, so toggling it keeps the item's id and hash.
         */
        private boolean checked;

        Item(@NonNull CtrlScanResult scanResult) {
            super(Type.ITEM);
            this.scanResult = scanResult;
        }

        public CtrlScanResult scanResult() {
            return scanResult;
        }

        public boolean checked() {
            return checked;
        }

        public void checked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Equality and hash follow the scan result only. Stable ids and selectedHash rely on
         * this to match items across rebuilt lists.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            return scanResult.equals(item.scanResult);

        }

        @Override
        public int hashCode() {
            return scanResult.hashCode();
        }
    }

    /**
     * Order matters: the adapter uses ordinal() as the view type and treats ordinal 0 as WAKE in
     * getItemId.
     */
    enum Type {
        WAKE,
        ITEM
    }
}
