package com.vk.push.core;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int push_ministry_of_digital_root = 2131623937;
        public static int push_ministry_of_digital_sub_2024 = 2131623938;
        public static int vkcm_cacerts_pins = 2131623941;

        private raw() {
        }
    }
}
