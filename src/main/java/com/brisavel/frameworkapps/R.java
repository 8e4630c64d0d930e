package com.brisavel.frameworkapps;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int round_foreground=2131165532;

        private drawable() {}
    }
    public static final class id {
        public static final int icon=2131231062;
        public static final int iconBG=2131231063;
        public static final int linear=2131231111;
        public static final int linear2=2131231112;
        public static final int linear3=2131231113;
        public static final int name=2131231218;
        public static final int progressBar1=2131231324;
        public static final int textView1=2131231469;

        private id() {}
    }
    public static final class layout {
        public static final int splash=2131427515;

        private layout() {}
    }
    public static final class string {
        public static final int changeName=2131820615;
        public static final int contact_tell_us=2131820648;
        public static final int enableNotifications=2131820670;
        public static final int end_user_license_agreement=2131820671;
        public static final int error=2131820673;
        public static final int gotoGooglePlayCancel=2131820711;
        public static final int gotoGooglePlayOK=2131820712;
        public static final int lang=2131820739;
        public static final int loading=2131820744;
        public static final int marketMessage=2131820762;
        public static final int marketTitle=2131820763;
        public static final int moreMessage=2131820793;
        public static final int moreTitle=2131820794;
        public static final int noInternet=2131820864;
        public static final int privacy_policy=2131820920;
        public static final int rate=2131820926;
        public static final int rateLater=2131820927;
        public static final int rateMessage=2131820928;
        public static final int rateNo=2131820929;
        public static final int rateText=2131820930;
        public static final int rateTitle=2131820931;
        public static final int rateYes=2131820932;
        public static final int retry=2131820943;
        public static final int serverError=2131820971;
        public static final int server_error=2131820972;
        public static final int shareMessage=2131820976;
        public static final int shareThisApp=2131820977;
        public static final int updateAppButtonCancel=2131821019;
        public static final int updateAppButtonNotNow=2131821020;
        public static final int updateAppButtonOk=2131821021;
        public static final int updateAppTitle=2131821022;

        private string() {}
    }
}
