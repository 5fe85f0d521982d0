/*
 * Holds one drawable id per device specialization, each named by its term in hex. For example,
 * TYPE_1007 is term 0x1007, which is 4103, listed in MetricFormatter's partition 8 table as the
 * blood pressure monitor profile.
 */
package com.valravik.manager;

import com.valravik.health.at.home.R;

/**
 * Device icons by specialization term code (the low 16 bits of 8:0x10xx), the values of
 * HexUtils.CODE_MAP.
 */
final class DeviceTypeIds {
    static final int TYPE_1004 = R.drawable.device_1004;
    static final int TYPE_1006 = R.drawable.device_1006;
    static final int TYPE_1007 = R.drawable.device_1007;
    static final int TYPE_1008 = R.drawable.device_1008;
    static final int TYPE_100D = R.drawable.device_100d;
    static final int TYPE_100F = R.drawable.device_100f;
    static final int TYPE_1011 = R.drawable.device_1011;
    static final int TYPE_1012 = R.drawable.device_1012;
    static final int TYPE_1013 = R.drawable.device_1013;
    static final int TYPE_1014 = R.drawable.device_1014;
    static final int TYPE_1015 = R.drawable.device_1015;
    static final int TYPE_1018 = R.drawable.device_1018;
    static final int TYPE_101D = R.drawable.device_101d;
    static final int TYPE_1029 = R.drawable.device_1029;
    static final int TYPE_102A = R.drawable.device_102a;
    static final int TYPE_1048 = R.drawable.device_1048;

    /**
     * No instances are made; only the constants are used.
     */
    private DeviceTypeIds() {
    }
}
