package com.huawei.hms.ml.scan;

/** Stand-in for the Huawei scan kit's options (stubs/): which code types a scan returns. */
public class HmsScanAnalyzerOptions {
    public final int scanTypes;

    private HmsScanAnalyzerOptions(int scanTypes) {
        this.scanTypes = scanTypes;
    }

    public static class Creator {
        private int scanTypes;

        public Creator setHmsScanTypes(int type, int... more) {
            scanTypes = type;
            for (int each : more) {
                scanTypes |= each;
            }
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes);
        }
    }
}
