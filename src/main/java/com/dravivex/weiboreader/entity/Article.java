/*
 * Turns server JSON into article entities, each carrying link and display data from a nested
 * "page" object, a URL-type label, and lists of friend mentions and friends built by Mention and
 * Friend. The constructor reads every key only when isNull reports it present and non-null, so
 * absent keys leave Java defaults, and a catch-all stops parsing at the first failing field while
 * still returning the object. getArticles parses a bare JSON array, getPage unwraps a Message
 * envelope and reads paging values from its data object, and getHistoryPage reads the same paging
 * keys straight from the top level.
 */
package com.dravivex.weiboreader.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Serializable {
    private static final long serialVersionUID = 633556904260558557L;

    /**
     * Shared by every Article and used by parseDate; text has no zone or fractional part and is
     * read in the device's default time zone. DateFormat.parse stops at the end of the match, so
     * trailing characters after the seconds are ignored rather than rejected.
     */
    public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
    /**
     * Returns null for a null or empty string instead of throwing; any other text that does not
     * match the pattern raises ParseException, which the constructor's catch-all turns into an end
     * of further field parsing.
     */
    protected static Date parseDate(String str) throws ParseException {
        return str != null && !"".equals(str) ? DATE_FORMATTER.parse(str) : null;
    }


    private String id;
    private String url;
    private String shareLink;
    /**
     * Null when date_last_read is absent, null or an empty string.
     */
    private Date dateLastRead;
    private String fromFriendName;
    private boolean isRead;
    private boolean isBlocked;
    private boolean enableReadit;
    private String originalUrl;
    private String title;
    private String articleAbstract;
    private boolean isVideo;
    private boolean isFavorite;
    private String imageUrl;
    private String avatar;
    /**
     * Copied from friend_count as sent; it is not derived from the size of friends.
     */
    private int friendCount;
    /**
     * Null when friend_mentions is absent and an empty list when it is an empty array, so callers
     * see these as two different states.
     */
    private ArrayList<Mention> friendMentions;
    private ArrayList<Friend> friends;
    private UrlType urlType;


    /**
     * Fields are read in the order written, and the first exception from any of them (a bad date,
     * a wrong JSON type, or a failing Mention, Friend or UrlType constructor) jumps to the catch,
     * so every later field keeps its default. For example, an unparseable date_last_read leaves
     * from_user_name, all page fields, is_favorite, friend_count and both lists unset.
     */
    public Article(JSONObject obj) {
        try {
            if (!obj.isNull("id")) {
                id = obj.getString("id");
            }
            if (!obj.isNull("share_link")) {
                shareLink = obj.getString("share_link");
            }
            if (!obj.isNull("date_last_read")) {
                String publishdate = obj.getString("date_last_read");
                dateLastRead = parseDate(publishdate);
            }

            if (!obj.isNull("id")) {
                id = obj.getString("id");
            }
            if (!obj.isNull("from_user_name")) {
                fromFriendName = obj.getString("from_user_name");
            }
            if (!obj.isNull("is_read")) {
                isRead = obj.getBoolean("is_read");
            }
            if (!obj.isNull("is_blocked")) {
                isBlocked = obj.getBoolean("is_blocked");
            }
            // When page is missing, url, title, image, abstract, URL type and the video and readit
            // flags all stay null or false.
            if (!obj.isNull("page")) {
                JSONObject page = obj.getJSONObject("page");
                if (!page.isNull("url")) {
                    url = page.getString("url");
                }
                if (!page.isNull("original_url")) {
                    originalUrl = page.getString("original_url");
                }
                if (!page.isNull("url_type_value")) {
                    // UrlType is an inner class, so this creates it bound to the Article being
                    // built.
                    urlType = new UrlType(page.getJSONObject("url_type_value"));
                }
                if (!page.isNull("thumbnail_image_url")) {
                    imageUrl = page.getString("thumbnail_image_url");
                }
                if (!page.isNull("title")) {
                    title = page.getString("title");
                }
                if (!page.isNull("abstract")) {
                    articleAbstract = page.getString("abstract");
                }
                if (!page.isNull("is_video")) {
                    isVideo = page.getBoolean("is_video");
                }
                if (!page.isNull("enable_readit")) {
                    enableReadit = page.getBoolean("enable_readit");
                }
            }
            if (!obj.isNull("is_favorite")) {
                isFavorite = obj.getBoolean("is_favorite");
            }
            if (!obj.isNull("friend_count")) {
                friendCount = obj.getInt("friend_count");
            }
            // A Mention that throws mid-array leaves friendMentions holding only the earlier
            // entries and skips the friends block entirely, because the exception goes straight to
            // the outer catch.
            if (!obj.isNull("friend_mentions")) {
                friendMentions = new ArrayList<Mention>();
                JSONArray arr = obj.getJSONArray("friend_mentions");
                for (int j = 0; j < arr.length(); j++) {
                    Mention mention = new Mention(arr.getJSONObject(j));
                    friendMentions.add(mention);
                }
            }
            if (!obj.isNull("friends")) {
                friends = new ArrayList<Friend>();
                JSONArray arr = obj.getJSONArray("friends");
                for (int j = 0; j < arr.length(); j++) {
                    Friend friend = new Friend(arr.getJSONObject(j));
                    friends.add(friend);
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the constructor never throws, so callers cannot tell a
            // fully parsed Article from a partial one.
            e.printStackTrace();
        }
    }

    /**
     * Expects the content to be a bare JSON array of article objects; a malformed string or a
     * non-object element throws JSONException, while per-article field errors are absorbed by the
     * constructor.
     */
    public static ArrayList<Article> getArticles(String json) throws Exception {
        ArrayList<Article> arrayList = new ArrayList<Article>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            arrayList.add(new Article(array.getJSONObject(i)));
        }
        return arrayList;
    }

    /**
     * Data comes from Message.getData, which is null when "data" is missing, empty or an array;
     * then the page is 0 of 0 with search id 0, an empty since-time and no items, yet it still
     * carries the result code (null if the envelope had none) for the caller to inspect.
     */
    public static Page<Article> getPage(String content) throws Exception {
        JSONObject result = new JSONObject(content);
        Message msg = new Message(result);
        JSONObject json = msg.getData();
        List<Article> arrayList = new ArrayList<Article>();
        int p = 0;
        int totalPage = 0;
        int sid = 0;
        String sinceTime = "";
        if (json != null) {
            if (!json.isNull("p")) {
                p = json.getInt("p");
            }
            if (!json.isNull("totalpage")) {
                totalPage = json.getInt("totalpage");
            }
            if (!json.isNull("searchid")) {
                sid = json.getInt("searchid");
            }
            if (!json.isNull("sincetime")) {
                sinceTime = json.getString("sincetime");
            }
            if (!json.isNull("list")) {
                JSONArray array = json.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    arrayList.add(new Article(array.getJSONObject(i)));
                }
            }

        }
        Page<Article> page = new Page<Article>(p, totalPage, sid, sinceTime, arrayList);
        page.setResultCode(msg.getCode());
        return page;
    }


    /**
     * Parses a response with no envelope: paging keys and the list sit at the top level, and no
     * result code is set on the returned page.
     */
    public static Page<Article> getHistoryPage(String content) throws Exception {
        JSONObject json = new JSONObject(content);

        int p = 0;
        int totalPage = 0;
        int sid = 0;
        if (!json.isNull("p")) {
            p = json.getInt("p");
        }
        if (!json.isNull("totalpage")) {
            totalPage = json.getInt("totalpage");
        }
        if (!json.isNull("searchid")) {
            sid = json.getInt("searchid");
        }
        String sinceTime = "";
        if (!json.isNull("sincetime")) {
            sinceTime = json.getString("sincetime");
        }
        List<Article> arrayList = new ArrayList<Article>();

        if (!json.isNull("list")) {
            JSONArray array = json.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                arrayList.add(new Article(array.getJSONObject(i)));
            }
        }
        Page<Article> page = new Page<Article>(p, totalPage, sid, sinceTime, arrayList);

        return page;
    }


    public String getFromFriendName() {
        return fromFriendName;
    }

    public void setFromFriendName(String fromFriendName) {
        this.fromFriendName = fromFriendName;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public boolean isEnableReadit() {
        return enableReadit;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public void setEnableReadit(boolean enableReadit) {
        this.enableReadit = enableReadit;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getShareLink() {
        return shareLink;
    }


    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }


    public Date getDateLastRead() {
        return dateLastRead;
    }

    public void setDateLastRead(Date dateLastRead) {
        this.dateLastRead = dateLastRead;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }


    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Never returns null: a null or empty abstract comes back as "", so callers need no null
     * check.
     */
    public String getArticleAbstract() {
        return TextUtils.isEmpty(articleAbstract) ? "" : articleAbstract;
    }

    public void setArticleAbstract(String articleAbstract) {
        this.articleAbstract = articleAbstract;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public boolean isFavorite() {
        return isFavorite;
    }


    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public ArrayList<Mention> getFriendMentions() {
        return friendMentions;
    }

    public void setFriendMentions(ArrayList<Mention> friendMentions) {
        this.friendMentions = friendMentions;
    }

    public ArrayList<Friend> getFriends() {
        return friends;
    }

    public void setFriends(ArrayList<Friend> friends) {
        this.friends = friends;
    }

    public UrlType getUrlType() {
        return urlType;
    }


    public void setUrlType(UrlType urlType) {
        this.urlType = urlType;
    }


    /**
     * Label for the kind of link, read from url_type_value; absent keys leave text and type null
     * and color 0, and color is taken as a plain int.
     */
    public class UrlType implements Serializable {
        private static final long serialVersionUID = -2576543701345893131L;
        private String text;
        private String type;
        private int color;

        /**
         * Unlike the Article constructor it lets JSONException propagate, which the Article
         * catch-all then absorbs.
         */
        public UrlType(JSONObject obj) throws JSONException {
            if (!obj.isNull("text")) {
                text = obj.getString("text");
            }
            if (!obj.isNull("type")) {
                type = obj.getString("type");
            }
            if (!obj.isNull("color")) {
                color = obj.getInt("color");
            }

        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public int getColor() {
            return color;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setColor(int color) {
            this.color = color;
        }

    }
}
