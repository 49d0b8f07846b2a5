/*
 * Names Android package strings as constants and maps each one to a counterpart identifier that
 * MyNotificationListenService sends as iOSAppID. The map is filled once in the static initializer
 * when the class loads, and sendNotificationBroadcast looks it up by the notification's package
 * name. Several packages share one value; for example, the three call packages all map to the same
 * string.
 */
package com.lg.flutter_installapk_plugin;

import java.util.HashMap;
import java.util.Map;

public class TXAppBundleID {

    /**
     * Call packages. These are the same three strings that isTel recognises and that initSp seeds
     * into the default list.
     */
    public static final String normalTelABI = "com.android.incallui";
    public static final String samsungTelABI = "com.samsung.android.incallui";
    public static final String oneplusTelABI = "com.oneplus.dialer";

    /**
     * Messaging packages, matching the four that isSMS accepts. All four map to one identifier.
     */
    public static final String normalMsgABI = "com.android.mms";
    public static final String samsungMsgABI = "com.samsung.android.messaging";
    public static final String oneplusMsgABI = "com.oneplus.mms";
    public static final String hihonorMsgABI = "com.hihonor.mms";

    /**
     * wechatABI and alipayABI are in the default list that initSp writes; qqABI is not.
     */
    public static final String wechatABI = "com.tencent.mm";
    public static final String qqABI = "com.tencent.mobileqq";
    public static final String alipayABI = "com.eg.android.AlipayGphone";

    /**
     * The remaining packages only have map entries. Neither isTel nor isSMS classifies them, so
     * they are forwarded with type TYPE_NOTIFY, and initSp does not seed them.
     */
    public static final String facebookABI = "com.facebook.katana";
    public static final String twitterABI = "com.twitter.android";
    public static final String youtubeABI = "com.google.android.youtube";
    public static final String instagramABI = "com.instagram.android";
    public static final String tumblrABI = "com.tumblr";
    public static final String pinterestABI = "com.pinterest";
    public static final String snapchatABI = "com.snapchat.android";
    public static final String whatsappABI = "com.whatsapp";
    public static final String skypeABI = "com.skype.raider";
    public static final String linkedinABI = "com.linkedin.android";
    public static final String flickrABI = "com.flickr.android";
    public static final String redditABI = "com.reddit.frontpage";
    public static final String quoraABI = "com.quora.android";
    public static final String lineABI = "jp.naver.line.android";
    public static final String vkABI = "com.vkontakte.android";
    public static final String kakaoABI = "com.kakao.talk";
    public static final String telegramABI = "org.telegram.messenger";
    public static final String googleMailABI = "com.google.android.gm";

    /**
     * A package that is absent as a key, or mapped to null, leaves iOSAppID out of the forwarded
     * map.
     */
    public static final Map<String, String> appIDMap;
    static {
        appIDMap = new HashMap<String, String>();
        appIDMap.put(normalTelABI,"com.apple.mobilephone");
        appIDMap.put(samsungTelABI,"com.apple.mobilephone");
        appIDMap.put(oneplusTelABI,"com.apple.mobilephone");
        appIDMap.put(normalMsgABI,"com.apple.MobileSMS");
        appIDMap.put(samsungMsgABI,"com.apple.MobileSMS");
        appIDMap.put(oneplusMsgABI,"com.apple.MobileSMS");
        appIDMap.put(hihonorMsgABI,"com.apple.MobileSMS");
        appIDMap.put(wechatABI,"com.tencent.xin");
        appIDMap.put(qqABI,"com.tencent.mqq");
        appIDMap.put(alipayABI,"com.alipay.iphoneclient");
        appIDMap.put(facebookABI,"com.facebook.Facebook");
        appIDMap.put(twitterABI,"com.oliver.tweeter");
        appIDMap.put(youtubeABI,"com.google.ios.youtube");
        appIDMap.put(instagramABI,"com.burbn.instagram");
        appIDMap.put(tumblrABI,"com.tumblr.tumblr");
        appIDMap.put(pinterestABI,"pinterest");
        appIDMap.put(snapchatABI,"com.toyopagroup.picaboo");
        appIDMap.put(whatsappABI,"net.whatsapp.WhatsApp");
        appIDMap.put(skypeABI,"com.skype.skype");
        appIDMap.put(linkedinABI,"com.linkedin.LinkedIn");
        appIDMap.put(flickrABI,"com.yahoo.flickr");
        appIDMap.put(redditABI,"com.reddit.Reddit");
        appIDMap.put(quoraABI,"com.quora.app.mobile");
        appIDMap.put(lineABI,"jp.naver.line");
        appIDMap.put(vkABI,"com.vk.vkclient");
        appIDMap.put(kakaoABI,"com.kakao.plusfriend");
        appIDMap.put(telegramABI,"ph.telegra.Telegraph");
        appIDMap.put(googleMailABI,"com.google.Gmai");
    }
}
