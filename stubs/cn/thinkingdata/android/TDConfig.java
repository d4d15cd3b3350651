/*
 * Stand-in for ThinkingData's analytics SDK (cn.thinkingdata.android), which no registry here
 * serves: see ThinkingAnalyticsSDK.
 */
package cn.thinkingdata.android;

import android.content.Context;

/**
 * Only holds the context, app ID, server URL and mode that ThinkingAnalyticsSDK reads.
 */
public class TDConfig {
    public enum ModeEnum {
        NORMAL, DEBUG
    }

    final Context context;
    final String appId;
    final String serverUrl;
    ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }
}
