package com.zenrinex;

public final class R {
    public static final class raw {
        /** Miss Etikate style LUT */
        public static final int lookup_miss_etikate = 2131165199;
        /** Amatorka style LUT */
        public static final int lookup_amatorka = 2131165198;
        /** Soft Elegance style LUT */
        public static final int lookup_soft_elegance_1 = 2131165200;
        /** Soft Elegance 2 style LUT */
        public static final int lookup_soft_elegance_2 = 2131165201;

        /** logo showed when capturing images/recording video */
        public static final int madv_cap_logo = 2131165202;
    }

    public static final class string {

        /** App name */
        public static final int app_name = 2131230752;
    }
}
