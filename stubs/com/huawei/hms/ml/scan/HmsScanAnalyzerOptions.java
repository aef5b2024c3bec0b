// Replacement for HMS Scan Kit (not served): which code types to look for, as an OR of the
// HmsScan bit flags (all of them when none is set).
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    public final int mode;

    private HmsScanAnalyzerOptions(int mode) {
        this.mode = mode;
    }

    public static class Creator {
        private int mode = HmsScan.ALL_SCAN_TYPE;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int more : moreTypes) {
                mode |= more;
            }
            return this;
        }

        public Creator setErrorCheck(boolean errorCheck) {
            return this;
        }

        public Creator setViewType(int viewType) {
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode);
        }
    }
}
