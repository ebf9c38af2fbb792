// Plain stand-in for the maker's support links: the support page of each region (the app opens it).
package com.zalvono.sylibx.ui.documents.util;

public final class ContactSupportUtil {
    public enum Region {
        GLOBAL("https://support.example/global"),
        CHINA("https://support.example/china");

        private final String url;

        Region(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
