/*
 * Collects the share constants and static helpers: building the popup grid of share targets,
 * choosing which targets to list from the installed packages, and sending content to Sina Weibo
 * through StatusesAPI or to WeChat chat or moments through the WeChat SDK. The lists from
 * getShowShareItem and getShowAppShareItem feed the adapter in doShare, and the caller's item
 * listener acts on each ShowShare's type id. When an image is shared, it is read from Universal
 * Image Loader's disc cache, so the image must already have been loaded by that URL. The only
 * state is a lazily created singleton; every helper is static.
 */
package com.dravivex.weiboreader.share;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.dravivex.weiboreader.R;
import com.dravivex.weiboreader.adapter.ShareAdapter;
import com.dravivex.weiboreader.entity.ShowShare;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Constants;
import com.dravivex.weiboreader.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;

public class ShareUtil {
    /**
     * 文章或新闻来源分享
     */
    public static final String SOURCE = "source";
    /**
     * Values paired with the SOURCE key.
     */
    public static final String SOURCE_ARTICLE = "article";
    public static final String SOURCE_WEIBO = "weibao";
    public static final String SOURCE_APP_RECOMMEND="apprecommend";
    /**稍后阅读文章*/
    public static final String SOURCE_READLATER="url";

    /**
     * 文章或新闻分享到第三方
     */
    public static final String TARGET = "target";
    /**
     * Values paired with the TARGET key; ShareEditActivity passes TARGET_SINAWEIBAO when reporting
     * a share count.
     */
    public static final String TARGET_QWEIBAO = "qweibo";
    public static final String TARGET_SINAWEIBAO = "sinaweibo";
    public static final String TARGET_EVERNOTE = "evernot";
    public static final String TARGET_WEICHAT = "weixin";
    public static final String TARGET_WEICHATMOMENTS = "weixintimeline";
    public static final String TARGET_EMAIL = "email";
    public static final String TARGET_QZONE = "qzone";
    public static final String TARGET_QQ="qq";


    /**
     * Base site address added to the end of the Weibo promotion texts below.
     */
    public static final String ebreaderSite = "http://www.newsapp.example/reader/";


    /**
     * Promotion texts, built once at class load by joining string literals.
     */
    public static final String shareToFriendsSinaWeiboStr="微博新玩法！用【易博阅读】看新浪微博，"
            + "只看到关注人推荐的资讯，没有口水、没有重复、没有广告。"
            + "体验"
            + "一个"
            + "没有噪音的微博"
            + "世界，顿时感觉高大上了有木有！推荐下载 " + ebreaderSite;

    public static final String shareAppToSinaWeiboStr="在别人唱衰微博的时候，突然发现这样的应用让人眼前一亮啊。不要让机器算法来“猜你喜欢”了，"
            + "用【易博阅读】＋新浪微博关注来创造自己的每日新闻，只看关注人推荐的资讯，没有口水、没有段子、没有营销。换个姿势看微博吧，"
            + "详情" + ebreaderSite;

    public static final String shareAppToWeichatMetionStr="在别人唱衰微博的时候，突然发现这样的应用让人眼前一亮啊。";

    /**
     * 不要让机器算法来“猜你喜欢”了，用【易博阅读】＋新浪微博关注来创造自己的每日新闻。
     */
    public static final String shareAppToWeichatStr="不要让机器算法来“猜你喜欢”了，"
            + "用【易博阅读】＋新浪微博关注来创造自己的每日新闻。";

    private static ShareUtil shareUtil;
    /**
     * Lazy singleton without synchronization; since every other member is static, the instance
     * holds no data.
     */
    public static ShareUtil getInstence(){
        if(shareUtil==null){
            shareUtil=new ShareUtil();
        }
        return  shareUtil;
    }

    /**
     * Type ids stored in each ShowShare and compared by the caller's item listener; the browser
     * entry uses Constants.SHARE_EXPLORER.
     */
    public static final int SHARE_SINA_WEIBO = 1;
    public static final int SHARE_QQ_WEIBO = 2;
    public static final int SHARE_WEIXIN = 3;
    public static final int SHARE_WEIXIN_CIRCLE = 4;
    public static final int SHARE_EMAIL = 5;
    public static final int SHARE_LINK = 6;
    public static final int SHARE_POCKET = 7;
    public static final int SHARE_COPY = 8;
    public static final int SHARE_QZONE = 9;
    public static final int SHARE_QQ = 10;
    /** 人人*/
    public static final int SHARE_RENREN = 11;

    /**
     * Intent key for the share type, with item types 0 to 2 as values.
     */
    public static final String PARAM_SHARE_TYPE = "share_type";
    public static final int SHARE_ITEM_TYPE_ARTICLE=0;
    public static final int SHARE_ITEM_TYPE_NEWS=1;
    public static final int SHARE_ITEM_TYPE_READERLATER=2;

    /**
     * Returns the popup without showing it, so the caller must display it. The transparent
     * background drawable together with outside-touchable and focusable lets a touch outside or
     * the back key dismiss it.
     */
    public static PopupWindow doShare(Context context, AdapterView.OnItemClickListener onItemClickListener,ArrayList<ShowShare> shareList){
        View root=LayoutInflater.from(context).inflate(R.layout.share_pop,null);
        PopupWindow pop=new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimationFade);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        pop.setBackgroundDrawable(dw);
        GridView gvShare= (GridView) root.findViewById(R.id.gv_share);
        ShareAdapter adapter=new ShareAdapter(context,shareList);
        gvShare.setAdapter(adapter);
        gvShare.setOnItemClickListener(onItemClickListener);
        Button btnBack= (Button) root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button dismisses the popup only while it is showing, so an extra tap
                // does nothing.
                if(pop.isShowing()){
                    pop.dismiss();
                }
            }
        });
        return  pop;
    }
    /**
     * 获取分享列表
     * @param context context
     * @return
     */
    public static ArrayList<ShowShare> getShowShareItem(Context context){
        // Order: the two WeChat entries if WeChat is installed, then Weibo always, Pocket if
        // installed, browser, copy link. Without WeChat and Pocket the list has three items.
        ArrayList<ShowShare> list=new ArrayList<>();
        if(validateApp(context,"com.tencent.mm")){
            list.add(new ShowShare(R.drawable.icon_share_weichat,"微信",SHARE_WEIXIN));
            list.add(new ShowShare(R.drawable.icon_share_weichat_frend,"微信朋友圈",SHARE_WEIXIN_CIRCLE));
        }
        list.add(new ShowShare(R.drawable.icon_share_sinaweibo,"新浪微博",SHARE_SINA_WEIBO));
        // Two Pocket package names are checked, but the else-if adds at most one Pocket entry.
        if(validateApp(context,"com.ideashower.readitlater.pro")){
            list.add(new ShowShare(R.drawable.icon_share_pocket,"Pocket",SHARE_POCKET));
        }else if(validateApp(context,"com.pocket.cn")){
            list.add(new ShowShare(R.drawable.icon_share_pocket, "Pocket", SHARE_POCKET));
        }
        list.add(new ShowShare(R.drawable.exploer,"浏览器中打开",Constants.SHARE_EXPLORER));
        list.add(new ShowShare(R.drawable.icon_share_copy,"复制链接",SHARE_COPY));
        return list;
    }
    /**
     * App-promotion list: the same WeChat and Weibo entries, without Pocket, browser or copy.
     */
    public static ArrayList<ShowShare> getShowAppShareItem(Context context){
        ArrayList<ShowShare> list=new ArrayList<>();
        if(validateApp(context,"com.tencent.mm")){
            list.add(new ShowShare(R.drawable.icon_share_weichat,"微信",SHARE_WEIXIN));
            list.add(new ShowShare(R.drawable.icon_share_weichat_frend,"微信朋友圈",SHARE_WEIXIN_CIRCLE));
        }
        list.add(new ShowShare(R.drawable.icon_share_sinaweibo,"新浪微博",SHARE_SINA_WEIBO));
        return list;
    }

    /**
     * 验证应用是否安装
     * @param context 上下文
     * @param packagename 包名
     * @return true:已安装
     */
    public static boolean validateApp(Context context,String packagename){
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for an app that is not installed; the
            // catch leaves packageInfo null, so the method returns false and prints a stack trace.
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (packageInfo !=null);
    }

    /**
     * 分享到新浪微博
     * @param context
     * @param pic_uri 如果为空，则不带图片分享
     */
    public static void shareToWeibo(Context context,String text,String pic_uri,RequestListener listener){
        // 获取当前已保存过的 Token
        // The saved token is used as read; this method does not check it.
        StatusesAPI statusesAPI = new StatusesAPI(AccessTokenKeeper.readAccessToken(context));
        // A non-empty URL uploads a bitmap decoded from the cached file; otherwise only text is
        // posted. Both calls pass empty strings for the remaining optional arguments.
        if(!TextUtils.isEmpty(pic_uri)){
            File photo = ImageLoader.getInstance().getDiscCache().get(pic_uri);
            Bitmap bmp = BitmapFactory.decodeFile(photo.getPath());
            statusesAPI.upload(text, bmp, "", "",listener);
        }else{//不带图片上传
            statusesAPI.update(text, "", "",listener);
        }
    }
    /**
     * 微信分享
     *
     * @param context
     * @param title      文章标题
     * @param sumary     摘要
     * @param url        文章URL
     * @param thumData   图标
     */
    public static void shareToWechat(Context context, String title, String sumary, String url, String thumData) {
        // Builds a webpage message for WeChat chat, with title, summary and link.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = sumary;
        // An empty thumbnail URL uses the app icon. Otherwise the cached image is scaled to 100 px
        // wide, keeping its proportions: a 400x300 image gives y = 300/400*100 = 75, so the
        // thumbnail is 100x75. If the cache has no file, no thumbnail is set.
        if(TextUtils.isEmpty(thumData)){
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
            msg.thumbData = Util.bmpToByteArray(icon, true);
        }else{
            File photo = ImageLoader.getInstance().getDiscCache().get(thumData);
            if(photo!=null && photo.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(photo.getPath());
                int y=(int)(bmp.getHeight()*1.0/bmp.getWidth()*100);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,100,y, true);//缩略图
                // The full-size bitmap is recycled after scaling because only the thumbnail goes
                // into the message.
                bmp.recycle();//释放
                // 需要将bitmap转化为bytes数组
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The session scene sends the page to a chat rather than to moments.
        req.scene = SendMessageToWX.Req.WXSceneSession;//分享到对话
        api.sendReq(req);
    }
    /**
     * 发送微信朋友圈
     */
    public static void shareWechatMoments(Context context, String title, String sumary, String url, String thumData) {
        // Same message building as shareToWechat; only the scene differs.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = sumary;
        if(TextUtils.isEmpty(thumData)){
            Bitmap  icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
            msg.thumbData = Util.bmpToByteArray(icon, true);
        }else{
            File photo = ImageLoader.getInstance().getDiscCache().get(thumData);
            if(photo!=null && photo.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(photo.getPath());
                // Same aspect-preserving 100 px-wide scaling as in shareToWechat.
                int y=(int)(bmp.getHeight()*1.0/bmp.getWidth()*100);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, y, true);//缩略图
                bmp.recycle();
                // 需要将bitmap转化为bytes数组
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }
        }
        // 发送消息到微信
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The timeline scene posts to WeChat moments.
        req.scene = SendMessageToWX.Req.WXSceneTimeline; // 表示发送到朋友圈
        api.sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // The transaction id is the type followed by the current time in milliseconds, or the time
        // alone when type is null, so each request gets a distinct id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }
}
