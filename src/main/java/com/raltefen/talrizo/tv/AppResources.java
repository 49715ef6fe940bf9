/*
 * Gathers the app's resource ids into nested holder classes, sorted by kind, so code can name an
 * id through these holders instead of through R. Each field is copied from the matching R field
 * when its holder class is initialized, and the JVM does that on first use of the holder. Nothing
 * here is computed or changed at run time. A field only compiles while R has a field of the same
 * name, so a resource must exist in the project before a field for it can be added here.
 */
package com.raltefen.talrizo.tv;

/**
 * The app's resource ids by kind, in the holders that the code names; each value is the one
 * that aapt gives in R.
 */
public final class AppResources {

    /** Animations. */
    public static final class Anim {
        /**
         * A name here must match the resource name exactly, so renaming the animation resource
         * breaks this line at compile time rather than at run time.
         */
        public static final int glint_step_2 = R.anim.glint_step_2;
        public static final int splash_icon = R.anim.splash_icon;
    }

    /** Colours. */
    public static final class ColorRes {
        /**
         * Unlike a holder named Color, this one can be imported next to android.graphics.Color
         * without two simple names clashing.
         */
        public static final int transparent = R.color.transparent;
    }

    /** Dimensions. */
    public static final class DimenRes {
        /**
         * The leading underscore is part of the name as R gives it, since a Java identifier can't
         * begin with a digit. No code here reads the number in the name: the size each id resolves
         * to comes from the dimension resources.
         */
        public static final int _230dp = R.dimen._230dp;
        public static final int _250dp = R.dimen._250dp;
        public static final int _25dp = R.dimen._25dp;
        public static final int _260dp = R.dimen._260dp;
        public static final int _328dp = R.dimen._328dp;
    }

    /** Drawables. */
    public static final class Drawable {
        /**
         * Only the ids are held here. Loading, scaling and caching the drawables is left to
         * whatever view or code receives the id.
         */
        public static final int icon_avatar = R.drawable.icon_avatar;
        public static final int main_video_bg = R.drawable.main_video_bg;
    }

    /** View ids. */
    public static final class Id {
        /**
         * An Android view id can appear in several layouts, so an id alone does not name a screen.
         * A lookup with it only finds a view in the layout that the current screen has inflated,
         * and returns null otherwise.
         */
        public static final int advButton = R.id.advButton;
        public static final int advContent = R.id.advContent;
        public static final int advText = R.id.advText;
        public static final int advView = R.id.advView;
        public static final int advertContent = R.id.advertContent;
        public static final int appContent = R.id.appContent;
        public static final int appRecommend = R.id.appRecommend;
        public static final int avatar = R.id.avatar;
        public static final int avatar_img = R.id.avatar_img;
        public static final int bonus = R.id.bonus;
        public static final int bonus_badge = R.id.bonus_badge;
        public static final int bonus_image = R.id.bonus_image;
        public static final int buttonContainer = R.id.buttonContainer;
        /**
         * cancel and cancel_btn, like confirm and confirm_btn below, are separate ids with
         * separate values, so a lookup of one never finds a view tagged with the other.
         */
        public static final int cancel = R.id.cancel;
        public static final int cancel_btn = R.id.cancel_btn;
        public static final int cdnTitleText = R.id.cdnTitleText;
        public static final int cdn_item = R.id.cdn_item;
        public static final int cdn_layout = R.id.cdn_layout;
        public static final int close_indicator = R.id.close_indicator;
        public static final int commit_btn = R.id.commit_btn;
        public static final int confirm = R.id.confirm;
        public static final int confirm_btn = R.id.confirm_btn;
        public static final int content = R.id.content;
        public static final int countDown = R.id.countDown;
        public static final int customContentView = R.id.customContentView;
        public static final int customer_service = R.id.customer_service;
        public static final int defaultPlayer = R.id.defaultPlayer;
        public static final int desc = R.id.desc;
        public static final int desc_layout = R.id.desc_layout;
        public static final int dialog_bg = R.id.dialog_bg;
        public static final int empty_layout = R.id.empty_layout;
        public static final int feature_training_img = R.id.feature_training_img;
        public static final int feature_training_layout = R.id.feature_training_layout;
        public static final int flag_free = R.id.flag_free;
        public static final int flag_lock = R.id.flag_lock;
        public static final int flag_new = R.id.flag_new;
        public static final int forget_text = R.id.forget_text;
        public static final int fragmentRootView = R.id.fragmentRootView;
        public static final int get_code_btn = R.id.get_code_btn;
        public static final int glint_area = R.id.glint_area;
        public static final int gridView = R.id.gridView;
        public static final int group_title = R.id.group_title;
        public static final int hardness = R.id.hardness;
        public static final int hd = R.id.hd;
        public static final int hdTitleText = R.id.hdTitleText;
        public static final int horizontalGridView = R.id.horizontalGridView;
        public static final int icon = R.id.icon;
        public static final int ignore = R.id.ignore;
        public static final int ijkPlayer = R.id.ijkPlayer;
        public static final int ijkVideoView = R.id.ijkVideoView;
        public static final int imageView = R.id.imageView;
        public static final int item1 = R.id.item1;
        public static final int item2 = R.id.item2;
        public static final int item3 = R.id.item3;
        public static final int item4 = R.id.item4;
        public static final int loading = R.id.loading;
        public static final int lock_img = R.id.lock_img;
        public static final int loginBtn = R.id.loginBtn;
        public static final int main_bg = R.id.main_bg;
        public static final int main_bg_img = R.id.main_bg_img;
        public static final int main_bg_video = R.id.main_bg_video;
        public static final int mirror_img = R.id.mirror_img;
        public static final int mobile = R.id.mobile;
        public static final int newBilli = R.id.newBilli;
        public static final int newIndicator = R.id.newIndicator;
        public static final int notHd = R.id.notHd;
        /**
         * The one-month, six-month and one-year plans each have three ids: the plain name, its
         * _layout and its _remark. Code that handles one plan and is extended to another needs all
         * three ids of that plan.
         */
        public static final int one_month = R.id.one_month;
        public static final int one_month_layout = R.id.one_month_layout;
        public static final int one_month_remark = R.id.one_month_remark;
        public static final int one_year = R.id.one_year;
        public static final int one_year_layout = R.id.one_year_layout;
        public static final int one_year_remark = R.id.one_year_remark;
        public static final int password = R.id.password;
        public static final int paymember = R.id.paymember;
        public static final int photo = R.id.photo;
        public static final int play_btn = R.id.play_btn;
        public static final int play_img = R.id.play_img;
        public static final int playerTitleText = R.id.playerTitleText;
        public static final int player_bg = R.id.player_bg;
        public static final int price = R.id.price;
        public static final int price_label = R.id.price_label;
        public static final int profile = R.id.profile;
        public static final int profile_text = R.id.profile_text;
        public static final int program_img = R.id.program_img;
        public static final int program_info = R.id.program_info;
        public static final int program_layout = R.id.program_layout;
        public static final int program_title = R.id.program_title;
        public static final int program_title2 = R.id.program_title2;
        /**
         * progressBar and progressbar differ only in case but are two distinct ids, because Java
         * and resource names are case-sensitive. Using the wrong one makes findViewById return
         * null.
         */
        public static final int progressBar = R.id.progressBar;
        public static final int progressbar = R.id.progressbar;
        /**
         * qrImage and qr_image are likewise two distinct ids, as are web_alipay_qr and
         * webview_alipay_qr further down.
         */
        public static final int qrImage = R.id.qrImage;
        public static final int qr_image = R.id.qr_image;
        public static final int recentTrain = R.id.recentTrain;
        public static final int recommend_text = R.id.recommend_text;
        public static final int register_protocol = R.id.register_protocol;
        public static final int rootView = R.id.rootView;
        public static final int settingContent = R.id.settingContent;
        public static final int six_month = R.id.six_month;
        public static final int six_month_layout = R.id.six_month_layout;
        public static final int six_month_remark = R.id.six_month_remark;
        public static final int skipButton = R.id.skipButton;
        public static final int subtitle = R.id.subtitle;
        public static final int success_layout = R.id.success_layout;
        public static final int text = R.id.text;
        public static final int time = R.id.time;
        public static final int timeLeft = R.id.timeLeft;
        public static final int title = R.id.title;
        public static final int top_view = R.id.top_view;
        public static final int trainPlan = R.id.trainPlan;
        public static final int training_count = R.id.training_count;
        public static final int tv_device_id = R.id.tv_device_id;
        public static final int tv_version = R.id.tv_version;
        public static final int upgrade = R.id.upgrade;
        public static final int username = R.id.username;
        public static final int validate = R.id.validate;
        public static final int verify_code = R.id.verify_code;
        public static final int videoTitle = R.id.videoTitle;
        public static final int videoView = R.id.videoView;
        public static final int video_cdn_layout = R.id.video_cdn_layout;
        public static final int video_hd_layout = R.id.video_hd_layout;
        public static final int video_img = R.id.video_img;
        public static final int video_layout = R.id.video_layout;
        public static final int video_player_layout = R.id.video_player_layout;
        public static final int video_preview = R.id.video_preview;
        public static final int video_title = R.id.video_title;
        public static final int videoplayer = R.id.videoplayer;
        public static final int vip = R.id.vip;
        public static final int vipContentView = R.id.vipContentView;
        public static final int vipDeadline = R.id.vipDeadline;
        public static final int vip_bg = R.id.vip_bg;
        public static final int vip_date = R.id.vip_date;
        public static final int vip_desc = R.id.vip_desc;
        public static final int vip_state = R.id.vip_state;
        public static final int vip_webview_layout = R.id.vip_webview_layout;
        public static final int web_alipay_qr = R.id.web_alipay_qr;
        public static final int web_weixin_qr = R.id.web_weixin_qr;
        public static final int webview = R.id.webview;
        public static final int webview_alipay_qr = R.id.webview_alipay_qr;
        public static final int webview_layout = R.id.webview_layout;
        public static final int weixin_logo = R.id.weixin_logo;
        public static final int weixin_qr_layout = R.id.weixin_qr_layout;
    }

    /** Layouts. */
    public static final class Layout {
        /**
         * These are the ids that setContentView or an inflater take. activity_login and
         * activity_login2 are separate layouts, so changing one leaves the other as it is.
         */
        public static final int activity_login = R.layout.activity_login;
        public static final int activity_login2 = R.layout.activity_login2;
        public static final int activity_main = R.layout.activity_main;
        public static final int activity_paymember = R.layout.activity_paymember;
        public static final int activity_payprogram = R.layout.activity_payprogram;
        public static final int activity_profile = R.layout.activity_profile;
        public static final int activity_program_detail = R.layout.activity_program_detail;
        public static final int activity_qr_payment = R.layout.activity_qr_payment;
        public static final int activity_user_mobile_bind = R.layout.activity_user_mobile_bind;
        public static final int activity_video_player = R.layout.activity_video_player;
        public static final int activity_webview = R.layout.activity_webview;
        public static final int activity_wechat_login = R.layout.activity_wechat_login;
        public static final int bonus_item = R.layout.bonus_item;
        public static final int dialog_activity_toast = R.layout.dialog_activity_toast;
        public static final int dialog_common_fullscreen = R.layout.dialog_common_fullscreen;
        public static final int dialog_common_indicator = R.layout.dialog_common_indicator;
        public static final int dialog_customer_service = R.layout.dialog_customer_service;
        public static final int dialog_exit_app = R.layout.dialog_exit_app;
        public static final int exit_image = R.layout.exit_image;
        public static final int exit_video = R.layout.exit_video;
        public static final int exit_video_and_image = R.layout.exit_video_and_image;
        public static final int exit_webview = R.layout.exit_webview;
        public static final int main_raltefen_app_download = R.layout.main_raltefen_app_download;
        public static final int main_raltefen_new_gift = R.layout.main_raltefen_new_gift;
        public static final int main_raltefen_payment = R.layout.main_raltefen_payment;
        public static final int main_raltefen_payment_webview = R.layout.main_raltefen_payment_webview;
        public static final int main_raltefen_recent = R.layout.main_raltefen_recent;
        public static final int main_raltefen_recent_viewgroup = R.layout.main_raltefen_recent_viewgroup;
        public static final int main_raltefen_recommend_list = R.layout.main_raltefen_recommend_list;
        public static final int main_raltefen_train = R.layout.main_raltefen_train;
        public static final int main_raltefen_train_horizontal_item = R.layout.main_raltefen_train_horizontal_item;
        public static final int main_raltefen_train_vertical_item = R.layout.main_raltefen_train_vertical_item;
        public static final int program_detail_view_item = R.layout.program_detail_view_item;
        /**
         * root is a layout id and has no tie to rootView among the view ids, even though the names
         * look alike.
         */
        public static final int root = R.layout.root;
        public static final int splash = R.layout.splash;
        public static final int splash_adv = R.layout.splash_adv;
        public static final int upgrade_dialog_default = R.layout.upgrade_dialog_default;
        public static final int video_setting = R.layout.video_setting;
        public static final int video_setting_cdn = R.layout.video_setting_cdn;
        public static final int video_setting_cdn_item = R.layout.video_setting_cdn_item;
        public static final int video_setting_hd = R.layout.video_setting_hd;
        public static final int video_setting_player = R.layout.video_setting_player;
    }

    /** Strings. */
    public static final class StringRes {
        /**
         * The field holds only the id number. The text itself has to be resolved through a
         * Context's resources, for example with getString.
         */
        public static final int get_verify_code = R.string.get_verify_code;
        public static final int login = R.string.login;
    }
}
