package com.dw.bluetalk;

public final class R {
    public static final class string {
        public static final int app_name = 2130903040;
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2130771968;
        public static final int ic_launcher_foreground = 2130771969;
        public static final int ic_stat_chat = 2130771970;
        /** 스티커 애니메이션 프레임(0~4). */
        public static final int stk_love_f0 = 2130772026, stk_love_f1 = 2130772027, stk_love_f2 = 2130772028, stk_love_f3 = 2130772029, stk_love_f4 = 2130772030;
        public static final int stk_heart_f0 = 2130772016, stk_heart_f1 = 2130772017, stk_heart_f2 = 2130772018, stk_heart_f3 = 2130772019, stk_heart_f4 = 2130772020;
        public static final int stk_heart2_f0 = 2130772011, stk_heart2_f1 = 2130772012, stk_heart2_f2 = 2130772013, stk_heart2_f3 = 2130772014, stk_heart2_f4 = 2130772015;
        public static final int stk_wow_f0 = 2130772086, stk_wow_f1 = 2130772087, stk_wow_f2 = 2130772088, stk_wow_f3 = 2130772089, stk_wow_f4 = 2130772090;
        public static final int stk_laugh_f0 = 2130772021, stk_laugh_f1 = 2130772022, stk_laugh_f2 = 2130772023, stk_laugh_f3 = 2130772024, stk_laugh_f4 = 2130772025;
        public static final int stk_cry_f0 = 2130772001, stk_cry_f1 = 2130772002, stk_cry_f2 = 2130772003, stk_cry_f3 = 2130772004, stk_cry_f4 = 2130772005;
        public static final int stk_sleepy_f0 = 2130772061, stk_sleepy_f1 = 2130772062, stk_sleepy_f2 = 2130772063, stk_sleepy_f3 = 2130772064, stk_sleepy_f4 = 2130772065;
        public static final int stk_angry_f0 = 2130771971, stk_angry_f1 = 2130771972, stk_angry_f2 = 2130771973, stk_angry_f3 = 2130771974, stk_angry_f4 = 2130771975;
        public static final int stk_tongue_f0 = 2130772081, stk_tongue_f1 = 2130772082, stk_tongue_f2 = 2130772083, stk_tongue_f3 = 2130772084, stk_tongue_f4 = 2130772085;
        public static final int stk_fight_f0 = 2130772006, stk_fight_f1 = 2130772007, stk_fight_f2 = 2130772008, stk_fight_f3 = 2130772009, stk_fight_f4 = 2130772010;
        public static final int stk_thanks_f0 = 2130772071, stk_thanks_f1 = 2130772072, stk_thanks_f2 = 2130772073, stk_thanks_f3 = 2130772074, stk_thanks_f4 = 2130772075;
        public static final int stk_sorry_f0 = 2130772066, stk_sorry_f1 = 2130772067, stk_sorry_f2 = 2130772068, stk_sorry_f3 = 2130772069, stk_sorry_f4 = 2130772070;
        public static final int stk_party_f0 = 2130772051, stk_party_f1 = 2130772052, stk_party_f2 = 2130772053, stk_party_f3 = 2130772054, stk_party_f4 = 2130772055;
        public static final int stk_best_f0 = 2130771976, stk_best_f1 = 2130771977, stk_best_f2 = 2130771978, stk_best_f3 = 2130771979, stk_best_f4 = 2130771980;
        public static final int stk_ok_f0 = 2130772046, stk_ok_f1 = 2130772047, stk_ok_f2 = 2130772048, stk_ok_f3 = 2130772049, stk_ok_f4 = 2130772050;
        public static final int stk_coffee_f0 = 2130771986, stk_coffee_f1 = 2130771987, stk_coffee_f2 = 2130771988, stk_coffee_f3 = 2130771989, stk_coffee_f4 = 2130771990;
        public static final int stk_night_f0 = 2130772036, stk_night_f1 = 2130772037, stk_night_f2 = 2130772038, stk_night_f3 = 2130772039, stk_night_f4 = 2130772040;
        public static final int stk_clap_f0 = 2130771981, stk_clap_f1 = 2130771982, stk_clap_f2 = 2130771983, stk_clap_f3 = 2130771984, stk_clap_f4 = 2130771985;
        public static final int stk_thumbs_f0 = 2130772076, stk_thumbs_f1 = 2130772077, stk_thumbs_f2 = 2130772078, stk_thumbs_f3 = 2130772079, stk_thumbs_f4 = 2130772080;
        public static final int stk_question_f0 = 2130772056, stk_question_f1 = 2130772057, stk_question_f2 = 2130772058, stk_question_f3 = 2130772059, stk_question_f4 = 2130772060;
        public static final int stk_meal_f0 = 2130772031, stk_meal_f1 = 2130772032, stk_meal_f2 = 2130772033, stk_meal_f3 = 2130772034, stk_meal_f4 = 2130772035;
        public static final int stk_confused_f0 = 2130771996, stk_confused_f1 = 2130771997, stk_confused_f2 = 2130771998, stk_confused_f3 = 2130771999, stk_confused_f4 = 2130772000;
        public static final int stk_offwork_f0 = 2130772041, stk_offwork_f1 = 2130772042, stk_offwork_f2 = 2130772043, stk_offwork_f3 = 2130772044, stk_offwork_f4 = 2130772045;
        public static final int stk_commute_f0 = 2130771991, stk_commute_f1 = 2130771992, stk_commute_f2 = 2130771993, stk_commute_f3 = 2130771994, stk_commute_f4 = 2130771995;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_round = 2130837505;
    }

    public static final class style {
        public static final int AppTheme = 2130968576;
        public static final int AppTheme_Dark = 2130968577;
        public static final int AppTheme_Photo = 2130968578;
    }

    /** FileProvider 경로 정의. */
    public static final class xml {
        public static final int file_paths = 2131034112;
    }
}
