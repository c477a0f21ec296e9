package tv.nova.privateapp;

public final class R {
    private R() {}

    public static final class color {
        public static int nova_choice_text = 2131099772, nova_launcher_background = 2131099773,
                nova_transport_text = 2131099774;
        private color() {}
    }

    public static final class drawable {
        public static int avatar_bear = 2131230819, avatar_cat = 2131230820, avatar_fox = 2131230821,
                avatar_iqra = 2131230822, avatar_koala = 2131230823, avatar_lion = 2131230824,
                avatar_owl = 2131230825, avatar_panda = 2131230826, avatar_penguin = 2131230827,
                avatar_robot = 2131230828, avatar_sadiq = 2131230829, avatar_saeed = 2131230830,
                avatar_space = 2131230831, avatar_tash = 2131230832, cover_cinema = 2131230916,
                cover_coast = 2131230917, cover_cosmos = 2131230918, cover_family = 2131230919,
                cover_noir = 2131230920, cover_stadium = 2131230921, nova_banner = 2131231313,
                nova_choice_selector = 2131231314, nova_controls_shade = 2131231315,
                nova_icon = 2131231316, nova_intro_layers = 2131231317,
                nova_launcher_foreground = 2131231318, nova_monogram = 2131231319,
                nova_transport_button = 2131231320;
        private drawable() {}
    }

    public static final class font {
        public static int nova_display = 2131296256;
        private font() {}
    }

    public static final class id {
        public static int nova_back_to_live = 2131362073, nova_cinematic = 2131362074,
                nova_idle_full = 2131362075, nova_pip_hidden = 2131362076, nova_seek_status = 2131362077;
        private id() {}
    }

    public static final class layout {
        public static int nova_choice_row = 2131558485, nova_playback_controls = 2131558486,
                nova_playback_view = 2131558487, nova_spinner_dropdown_item = 2131558488,
                nova_spinner_item = 2131558489;
        private layout() {}
    }

    public static final class mipmap {
        public static int nova_launcher = 2131623936;
        private mipmap() {}
    }

    public static final class raw {
        public static int nova_ident = 2131755008;
        private raw() {}
    }

    public static final class string {
        public static int search_authority = 2131820754, search_hint = 2131820755,
                search_label = 2131820756, search_settings = 2131820758;
        private string() {}
    }

    public static final class style {
        public static int NovaAlertDialogTheme = 2131886277, NovaDialogTheme = 2131886278,
                NovaDropDownListStyle = 2131886279, NovaListStyle = 2131886280, NovaTheme = 2131886281;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132017152, nova_tv_input = 2132017153, searchable = 2132017154;
        private xml() {}
    }
}
