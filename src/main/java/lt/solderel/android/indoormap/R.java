package lt.solderel.android.indoormap;

public final class R {
    public static final class style {
        public static final int AppTheme=0x7F0E0000;
    }
    public static final class string {
        public static final int app_name=0x7F0D0019;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7F020195;
    }
}
