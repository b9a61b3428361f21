package com.solberen.newcnhoc.resources;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int solberen_soda_app_id = 2131755189;
        public static final int solberen_soda_client_id = 2131755190;
        public static final int solberen_soda_env = 2131755198;
        public static final int solberen_soda_mobile_key = 2131755242;

        private string() {
        }
    }
}
