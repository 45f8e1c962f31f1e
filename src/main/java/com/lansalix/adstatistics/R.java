package com.lansalix.adstatistics;

public final class R {
    public static final class layout {
        public static final int more_app_item=0x7f030005;
        public static final int more_app_item_play=0x7f030006;
        public static final int nv_item=0x7f030007;
    }
    public static final class id {
        public static final int lv_icon=0x7f08000f;
        public static final int lv_item_appname=0x7f080010;
        public static final int lv_item_packagename=0x7f080014;
        public static final int ImageView02=0x7f08002c;
        public static final int ImageView01=0x7f080022;
        public static final int textView1=0x7f080021;
        public static final int nvnv_item1=0x7f080023;
        public static final int nvnv_icon1=0x7f080024;
        public static final int nvnv_name1=0x7f080025;
        public static final int nvnv_des1=0x7f080026;
        public static final int nvnv_item2=0x7f080028;
        public static final int nvnv_icon2=0x7f080029;
        public static final int nvnv_name2=0x7f08002a;
        public static final int nvnv_des2=0x7f08002b;
        public static final int imageView1=0x7f080027;
        public static final int framelayout_sub=0x7f080012;
        public static final int filelist_name_subtext=0x7f080011;
        public static final int filelist_quickaction_button=0x7f080015;    
    }
	public static final class string {
		public static final int quit1=0x7f050002;
		public static final int hint1=0x7f050001;
		public static final int cancel1=0x7f050003;
		public static final int thanks1=0x7f050000;
		public static final int like1=0x7f050004;
	}
	public static final class drawable {
		public static final int ic_launcher=0x7f02001a;
		public static final int fivestar=0x7f020019;
		public static final int nvline=0x7f02002b;
		public static final int more_filelist_text_small=0x7f020026;
		public static final int more_text_list_item_title1=0x7f020028;
		public static final int more_text_list_item_title=0x7f020027;
		public static final int nvdownloading=0x7f02002a;
	}
	public static final class color{
	    public static final int more_filelist_text_small= 0x7f070045;
	    public static final int more_filelist_text_small1= 0x7f070046;
	}
	public static final class style {

		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;
	}
}
