package kr.torrenix.chatwidget;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.torrenix.chatwidget";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.4.5";
    
    // 커스텀 빌드 필드
    public static final String STAGE = "prod";
    
    // 위젯 페이지 URL
    public static final String WIDGET_URL = "https://app-host.example/";
}
