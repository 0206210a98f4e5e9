/*
 * Stand-in for the app's own backend (HttpRequestHelper's api.feedapp.example) and for the Sina
 * Weibo API (api.weibo.com), which cannot be reached here. A small HTTP server on 127.0.0.1 that
 * keeps its state in memory, seeded from stubs/server/data.json, and computes every answer from
 * that state and the request. Images and the update APK are served from stubs/server/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
	public static final String DIR = "stubs/server/";
	public static final int PAGE_SIZE = 5;
	private static final long HOUR = 3600 * 1000L;
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);

	/** 微博用户，follows 为其关注的人 */
	public record User(String uid, String name, String avatar, Set<String> follows) {}
	/** 文章，type 为 ""、"video" 或 "shop" */
	public record Article(String id, String url, String title, String summary, String thumbnail,
			String type, String label, boolean readit) {}
	/** 关注的人在微博中提到一篇文章 */
	public record Mention(String article, String user, String comment, long at, long weiboId) {}
	/** 微博，upload 为上传的图片，retweeted 为被转发的微博id（0：原创） */
	public record Status(long id, String user, String text, String pic, byte[] upload, long retweeted) {}
	public record Read(String user, String article, long at) {}
	public record Share(String user, String article, String target) {}
	public record Feedback(String user, String content, String contact) {}
	public record LinkReport(String user, String url, int type) {}

	/** 设备：注册时发放的key，及其绑定的微博用户（未绑定为null） */
	public static class Device {
		public String key, accountId, uid, telco;
	}

	public static class Token {
		public String token, uid;
		public long expires;
	}

	/** 微博用户在本应用中的设置与黑名单 */
	public static class Config {
		public boolean hideVideo, hideShop, shareDisabled;
		public final Map<String, String> blocked = new LinkedHashMap<String, String>();
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Article> articles = new LinkedHashMap<String, Article>();
	public final List<Mention> mentions = new ArrayList<Mention>();
	public final Map<Long, Status> statuses = new LinkedHashMap<Long, Status>();
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	public final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
	public final Map<String, Config> configs = new HashMap<String, Config>();
	public final List<Read> reads = new ArrayList<Read>();
	public final List<Share> shares = new ArrayList<Share>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	public final List<LinkReport> linkReports = new ArrayList<LinkReport>();
	/** 曾经绑定过的微博用户，及刚第一次绑定、列表将先答201的用户 */
	public final Set<String> boundBefore = new HashSet<String>(), waiting201 = new HashSet<String>();
	public JSONArray linkErrorTypes;
	public String signedInUid, releaseVer, releaseMessage;
	public boolean releaseForce;
	private long nextStatusId = 5001;
	private int searches;
	private HttpServer http;

	public static StandInServer start(int port) throws Exception {
		StandInServer s = new StandInServer();
		s.load(new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "data.json")), UTF_8)));
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** 微博授权时登录的用户（null：拒绝授权） */
	public synchronized void setSignedInWeiboUser(String uid) {
		signedInUid = uid;
	}

	/** 使该用户已发放的token全部过期 */
	public synchronized void expireTokens(String uid) {
		for (Token t : tokens.values()) {
			if (t.uid.equals(uid)) t.expires = System.currentTimeMillis() - 1;
		}
	}

	public synchronized void setLatestRelease(String ver, boolean force) {
		releaseVer = ver;
		releaseForce = force;
	}

	private void load(JSONObject d) throws JSONException {
		long now = System.currentTimeMillis();
		signedInUid = d.optString("signed_in", null);
		JSONObject release = d.getJSONObject("release");
		releaseVer = release.getString("ver");
		releaseForce = release.getBoolean("force");
		releaseMessage = release.getString("update_message");
		linkErrorTypes = d.getJSONArray("link_error_types");
		JSONArray a = d.getJSONArray("bound_before");
		for (int i = 0; i < a.length(); i++) boundBefore.add(a.getString(i));
		JSONObject follows = d.getJSONObject("follows");
		a = d.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Set<String> set = new LinkedHashSet<String>();
			JSONArray f = follows.optJSONArray(o.getString("uid"));
			for (int j = 0; f != null && j < f.length(); j++) set.add(f.getString(j));
			users.put(o.getString("uid"), new User(o.getString("uid"), o.getString("screen_name"), o.getString("avatar"), set));
		}
		a = d.getJSONArray("articles");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			articles.put(o.getString("id"), new Article(o.getString("id"), o.getString("url"), o.getString("title"),
					o.getString("abstract"), o.optString("thumbnail", null), o.optString("type"), o.optString("label"),
					o.optBoolean("readit")));
		}
		a = d.getJSONArray("statuses");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			statuses.put(o.getLong("id"), new Status(o.getLong("id"), o.getString("user"), o.getString("text"),
					o.optString("pic", null), null, 0));
		}
		// 每条提及即关注的人发的一条微博（deleted：该微博已删除）
		a = d.getJSONArray("mentions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Mention m = new Mention(o.getString("article"), o.getString("user"), o.getString("comment"),
					now - o.getLong("hours") * HOUR, o.getLong("weibo_id"));
			mentions.add(m);
			if (!o.optBoolean("deleted")) {
				statuses.put(m.weiboId(), new Status(m.weiboId(), m.user(), m.comment() + " " + articles.get(m.article()).url(),
						o.optString("pic", null), null, o.optLong("retweet_of")));
			}
		}
		a = d.getJSONArray("reads");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			reads.add(new Read(o.getString("user"), o.getString("article"), now - o.getLong("hours") * HOUR));
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		try {
			r.parse();
			if (!route(r)) r.send(404, "text/plain", "not found".getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			r.send(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private boolean route(Req r) throws Exception {
		Map<String, String> p = r.p;
		// 本应用的后台
		if (r.is("account/registerandroid")) {
			Device d = new Device();
			d.key = UUID.randomUUID().toString().replace("-", "");
			d.accountId = String.valueOf(5000 + devices.size() + 1);
			d.telco = p.get("telco");
			devices.put(d.key, d);
			r.json(200, msg(true, "000", "注册成功", null).put("resultuser", resultUser(d)));
		} else if (r.is("account/login")) {
			Device d = devices.get(p.get("keys"));
			if (d == null) {
				r.json(200, msg(false, "401", "设备未注册", null));
				return true;
			}
			JSONArray actions = new JSONArray();
			if (d.uid != null && tokens.values().stream().noneMatch(t -> t.uid.equals(d.uid) && t.expires > System.currentTimeMillis())) {
				actions.put(new JSONObject().put("action", 5));
			}
			if (newer(releaseVer, p.get("ver"))) actions.put(new JSONObject().put("action", 10));
			JSONObject o = msg(true, "000", "", null).put("resultuser", resultUser(d));
			r.json(200, actions.length() > 0 ? o.put("actions", actions) : o);
		} else if (r.is("sns/weibo/login")) {
			Token t = token(p.get("usertoken"));
			Device d = devices.get(p.get("keys"));
			if (t == null || !t.uid.equals(p.get("userid")) || d == null) {
				r.json(200, msg(false, d == null ? "401" : "000", t == null ? "微博授权无效或已过期" : "登录失败", null));
				return true;
			}
			d.uid = t.uid;
			boolean first = boundBefore.add(t.uid);
			if (first) waiting201.add(t.uid);
			Config c = config(t.uid);
			JSONObject userConfig = new JSONObject().put("show_video", !c.hideVideo).put("show_onlineshop", !c.hideShop);
			r.json(200, msg(true, "000", "登录成功", null).put("is_first_bind", first).put("resultuser", resultUser(d))
					.put("user_config", userConfig));
		} else if (r.is("sns/weibo/logout")) {
			Device d = devices.get(p.get("keys"));
			if (d == null) {
				r.json(200, msg(false, "401", "设备未注册", null));
				return true;
			}
			d.uid = null;
			r.json(200, msg(true, "000", "已退出", null).put("resultuser", resultUser(d)));
		} else if (r.is("config/link_error_report_type")) {
			r.json(200, msg(true, "000", "", linkErrorTypes));
		} else if (r.is("release/checkupdate")) {
			if (newer(releaseVer, p.get("ver"))) {
				r.json(200, msg(true, "000", "发现新版本" + releaseVer, new JSONObject().put("update_message", releaseMessage)
						.put("force_update", releaseForce).put("download_url", baseUrl() + "download/app_update.apk")));
			} else {
				r.json(200, msg(false, "000", "已是最新版本", null));
			}
		} else if (r.is("page/other/(help|about)")) {
			r.html("help".equals(r.g[0]) ? "帮助" : "关于", "help".equals(r.g[0])
					? "<p>登录新浪微博后，这里只列出你关注的人在微博里推荐的文章。</p><p>热门按推荐人数排序，最新按推荐时间排序。</p>"
					: "<p>只看关注的人推荐的资讯：没有口水、没有重复、没有广告。</p>");
		} else if (r.is("page/news/([^/]+)")) {
			Article a = articles.get(r.g[0]);
			if (a == null) return false;
			r.html(a.title(), "<p>" + a.summary() + "</p>" + (a.thumbnail() == null ? "" : "<img src=\"" + img(a.thumbnail())
					+ "\">") + "<p>原文：<a href=\"" + a.url() + "\">" + a.url() + "</a></p>");
		} else if (r.is("img/([a-z0-9_]+)\\.png")) {
			Matcher m = Pattern.compile("upload_(\\d+)").matcher(r.g[0]);
			Status s = m.matches() ? statuses.get(Long.parseLong(m.group(1))) : null;
			if (s != null && s.upload() != null) {
				r.send(200, "image/png", s.upload());
			} else if (Files.exists(Paths.get(DIR + r.g[0] + ".png"))) {
				r.send(200, "image/png", Files.readAllBytes(Paths.get(DIR + r.g[0] + ".png")));
			} else {
				return false;
			}
		} else if (r.is("download/app_update.apk")) {
			r.send(200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(DIR + "app_update.apk")));
		// 文章列表
		} else if (r.is("1\\.2/news/user/([^/]*)(/topforwards)?")) {
			String uid = r.g[0];
			if (devices.values().stream().noneMatch(d -> uid.equals(d.uid))) {
				r.json(200, msg(false, "202", "该微博帐号未绑定", null));
			} else if (waiting201.remove(uid)) {
				r.json(200, msg(true, "201", "正在为您准备第一批文章，请稍候", null));
			} else {
				Config c = config(uid);
				long now = sinceTime(r);
				long[] range = range(p.get("when"), now);
				List<Map.Entry<Article, List<Mention>>> list = group(m -> users.get(uid).follows().contains(m.user())
						&& m.at() >= range[0] && m.at() <= range[1] && !c.blocked.containsKey(m.user()));
				list.removeIf(e -> c.hideVideo && "video".equals(e.getKey().type()) || c.hideShop && "shop".equals(e.getKey().type()));
				if (r.g[1] != null) list.sort(Comparator.comparingInt(e -> -e.getValue().size()));
				articlePage(r, uid, list, now);
			}
		} else if (r.is("1\\.2/news/user/([^/]*)/timeline")) {
			String fid = r.g[0];
			long now = sinceTime(r);
			List<Map.Entry<Article, List<Mention>>> list = group(m -> m.user().equals(fid) && m.at() <= now);
			if (config(fid).shareDisabled) {
				r.json(200, msg(true, "211", "该好友未公开时间线", null));
			} else if (list.isEmpty()) {
				r.json(200, msg(true, "210", "该好友暂无分享", null));
			} else {
				articlePage(r, uid(r, ""), list, now);
			}
		} else if (r.is("1\\.2/news/user/([^/]*)/history")) {
			String uid = uid(r, r.g[0]);
			User u = users.get(uid);
			Map<String, Read> last = new LinkedHashMap<String, Read>();
			reads.stream().filter(rd -> rd.user().equals(uid) && articles.containsKey(rd.article()))
					.sorted(Comparator.comparingLong(Read::at).reversed()).forEach(rd -> last.putIfAbsent(rd.article(), rd));
			r.json(200, paged(r, new ArrayList<Read>(last.values()), rd -> {
				// 附上关注的人对该文章的提及，没有时为所有提及；全无提及时不带提及、好友与来源好友
				List<Map.Entry<Article, List<Mention>>> e = group(m -> m.article().equals(rd.article())
						&& u != null && u.follows().contains(m.user()));
				List<Mention> ms = (e.isEmpty() ? group(m -> m.article().equals(rd.article())) : e).stream().findFirst()
						.map(Map.Entry::getValue).orElse(new ArrayList<Mention>());
				JSONObject o = article(articles.get(rd.article()), uid, ms).put("date_last_read", date(rd.at()));
				return ms.isEmpty() ? o.put("friend_mentions", (Object) null).put("friends", (Object) null)
						: o.put("from_user_name", users.get(ms.get(0).user()).name());
			}));
		} else if (r.is("1\\.2/news/user/([^/]*)/read/([^/]+)")) {
			reads.add(new Read(uid(r, r.g[0]), r.g[1], System.currentTimeMillis()));
			r.json(200, msg(true, "000", "", null));
		} else if (r.is("1\\.2/news/user/([^/]*)/readit/([^/]+)")) {
			Article a = articles.get(r.g[1]);
			if (!devices.containsKey(r.ex.getRequestHeaders().getFirst("keys"))) {
				r.send(401, "text/plain", "unknown device".getBytes(UTF_8));
			} else if (a == null) {
				return false;
			} else {
				r.html(a.title(), "<p style=\"color:#888\">阅读模式 · 原文 " + a.url() + "</p><p style=\"font-size:18px;line-height:1.8\">"
						+ a.summary() + "</p>" + (a.thumbnail() == null ? "" : "<img width=\"100%\" src=\"" + img(a.thumbnail()) + "\">"));
			}
		// 用户设置、黑名单、分享、反馈、好友
		} else if (r.is("1\\.2/user/([^/]*)/saveconfig")) {
			Config c = config(r.g[0]);
			c.hideVideo = Boolean.parseBoolean(p.get("is_hide_video_links"));
			c.hideShop = Boolean.parseBoolean(p.get("is_hide_shop_links"));
			r.json(200, msg(true, "000", "保存成功", null));
		} else if (r.is("1\\.2/user/([^/]*)/share_(enable|disable)")) {
			config(r.g[0]).shareDisabled = "disable".equals(r.g[1]);
			r.json(200, msg(true, "000", "设置成功", null));
		} else if (r.is("1\\.2/user/([^/]*)/user_config")) {
			Config c = config(r.g[0]);
			r.json(200, msg(true, "000", "", new JSONObject().put("user_share_timeline_disabled", c.shareDisabled)
					.put("news_filter", new JSONObject().put("show_blocked", false).put("show_empty", false)
							.put("show_onlineshop", !c.hideShop).put("show_video", !c.hideVideo))));
		} else if (r.is("1\\.2/reportlinkerror/add")) {
			linkReports.add(new LinkReport(p.get("user_id"), p.get("url"), num(p.get("type"))));
			r.json(200, msg(true, "000", "感谢您的反馈，我们会尽快处理", null));
		} else if (r.is("1\\.2/user/([^/]*)/blockcontent/(add|remove|accountlist)")) {
			Config c = config(r.g[0]);
			if ("add".equals(r.g[1])) c.blocked.put(p.get("target_user_id"), URLDecoder.decode(p.get("target_user_name"), UTF_8));
			if ("remove".equals(r.g[1])) c.blocked.remove(p.get("target_user_id"));
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> e : c.blocked.entrySet()) {
				User u = users.get(e.getKey());
				list.put(new JSONObject().put("account_id", r.g[0]).put("target_user_id", e.getKey())
						.put("target_user_name", e.getValue()).put("target_user_avatar", u == null ? "" : img(u.avatar())));
			}
			r.json(200, msg(true, "000", "add".equals(r.g[1]) ? "已加入黑名单" : "remove".equals(r.g[1]) ? "已移出黑名单" : "", list));
		} else if (r.is("1\\.2/user/([^/]*)/news/([^/]+)/share")) {
			shares.add(new Share(uid(r, r.g[0]), r.g[1], p.get("target")));
			r.json(200, msg(true, "000", "", null));
		} else if (r.is("1\\.2/apprecommend/share")) {
			shares.add(new Share(uid(r, ""), null, p.get("to")));
			r.json(200, msg(true, "000", "", null));
		} else if (r.is("1\\.2/user/([^/]*)/feedback")) {
			feedback.add(new Feedback(r.g[0], URLDecoder.decode(p.get("content"), UTF_8), URLDecoder.decode(p.get("contact"), UTF_8)));
			r.json(200, msg(true, "000", "感谢您的反馈！", null));
		} else if (r.is("1\\.2/user/([^/]*)/friends/list")) {
			User u = users.get(r.g[0]);
			// 应用只请求一次，所以一页答出所有关注的人
			JSONArray list = new JSONArray();
			for (String fid : u == null ? new ArrayList<String>() : u.follows()) {
				list.put(person(users.get(fid)).put("share_enabled", !config(fid).shareDisabled));
			}
			r.json(200, msg(true, "000", "", new JSONObject().put("p", 1).put("totalpage", 1).put("list", list)));
		// 新浪微博API
		} else if (r.is("oauth2/access_token")) {
			if (signedInUid == null || !users.containsKey(signedInUid)) {
				r.json(400, new JSONObject().put("error", "access_denied").put("error_code", 21327));
				return true;
			}
			Token t = new Token();
			t.token = "2.00" + UUID.randomUUID().toString().replace("-", "");
			t.uid = signedInUid;
			// Every token here lasts exactly one day, and expires_in is sent as the string
			// "86400", where the Weibo API sends a number and also a remind_in field.
			t.expires = System.currentTimeMillis() + 86400 * 1000L;
			tokens.put(t.token, t);
			r.json(200, new JSONObject().put("access_token", t.token).put("expires_in", "86400").put("uid", t.uid));
		} else if (r.is("2/(users/show|statuses/show|statuses/repost|statuses/update|statuses/upload)\\.json")) {
			Token t = token(p.get("access_token"));
			User u = users.get(p.get("uid"));
			Status s = statuses.get((long) num(p.get("id")));
			if (t == null) {
				r.json(400, weiboError("invalid_access_token", 21332));
			} else if (r.g[0].equals("users/show")) {
				// The answer has only id, idstr, screen_name and avatar_hd, far fewer fields than
				// the Weibo API's user object.
				r.json(u == null ? 400 : 200, u == null ? weiboError("User does not exists!", 20003) : new JSONObject()
						.put("id", Long.parseLong(u.uid())).put("idstr", u.uid()).put("screen_name", u.name()).put("avatar_hd", img(u.avatar())));
			} else if (s == null && r.g[0].matches("statuses/(show|repost)")) {
				r.json(400, weiboError("target weibo does not exist!", 20101));
			} else if (r.g[0].equals("statuses/show")) {
				// Unlike the Weibo API's statuses/show, the answer carries no user object and no
				// counts, only what status() builds.
				r.json(200, status(s));
			} else {
				// statuses/update, upload and repost all end here; the text may be missing or
				// empty, and upload is accepted without a pic part, where the Weibo API requires a
				// status text for update and upload and a picture for upload.
				long retweeted = s == null ? 0 : s.retweeted() != 0 ? s.retweeted() : s.id();
				Status n = new Status(nextStatusId++, t.uid, p.getOrDefault("status", ""), null, r.pic, retweeted);
				statuses.put(n.id(), n);
				r.json(200, status(n));
			}
		} else {
			return false;
		}
		return true;
	}

	/** 列表的一页：文章按 list 的顺序，每篇附上列出的提及 */
	private void articlePage(Req r, String uid, List<Map.Entry<Article, List<Mention>>> list, long now) throws Exception {
		int sid = num(r.p.get("sid"));
		JSONObject data = paged(r, list, e -> article(e.getKey(), uid, e.getValue()));
		data.put("searchid", data.getInt("p") > 1 && sid > 0 ? sid : ++searches).put("sincetime", date(now));
		r.json(200, msg(true, "000", "", data));
	}

	/** 按文章归组的提及，文章与提及都按提及时间从新到旧 */
	private List<Map.Entry<Article, List<Mention>>> group(Predicate<Mention> keep) {
		Map<Article, List<Mention>> map = new LinkedHashMap<Article, List<Mention>>();
		mentions.stream().filter(keep).sorted(Comparator.comparingLong(Mention::at).reversed())
				.forEach(m -> map.computeIfAbsent(articles.get(m.article()), k -> new ArrayList<Mention>()).add(m));
		return new ArrayList<Map.Entry<Article, List<Mention>>>(map.entrySet());
	}

	private JSONObject article(Article a, String uid, List<Mention> ms) throws JSONException {
		JSONArray mentionArray = new JSONArray(), friends = new JSONArray();
		Set<String> seen = new LinkedHashSet<String>();
		for (Mention m : ms) {
			mentionArray.put(person(users.get(m.user())).put("add_dt", date(m.at())).put("comment", m.comment())
					.put("weibo_id", m.weiboId()));
			if (seen.add(m.user())) friends.put(person(users.get(m.user())));
		}
		boolean video = "video".equals(a.type()), shop = "shop".equals(a.type());
		JSONObject urlType = new JSONObject().put("type", a.type()).put("text", video ? "视频" : shop ? "电商" : a.label())
				.put("color", video ? 2 : shop ? 3 : a.label().isEmpty() ? 0 : 1);
		String url = baseUrl() + "page/news/" + a.id();
		JSONObject page = new JSONObject().put("url", url).put("original_url", a.url()).put("url_type_value", urlType)
				.putOpt("thumbnail_image_url", a.thumbnail() == null ? null : img(a.thumbnail())).put("title", a.title())
				.put("abstract", a.summary()).put("is_video", video).put("enable_readit", a.readit());
		boolean read = reads.stream().anyMatch(rd -> rd.user().equals(uid) && rd.article().equals(a.id()));
		return new JSONObject().put("id", a.id()).put("share_link", url).put("is_read", read)
				.put("friend_count", seen.size()).put("friend_mentions", mentionArray).put("friends", friends).put("page", page);
	}

	private JSONObject person(User u) throws JSONException {
		return new JSONObject().put("user_id", u.uid()).put("user_name", u.name()).put("user_avatar", img(u.avatar()));
	}

	private JSONObject status(Status s) throws JSONException {
		// thumbnail_pic and bmiddle_pic always get the same address and there is no original_pic,
		// unlike the Weibo API, which links pictures of different sizes.
		String pic = s.upload() != null ? img("upload_" + s.id()) : s.pic() == null ? null : img(s.pic());
		JSONObject o = new JSONObject().put("id", s.id()).put("text", s.text()).putOpt("thumbnail_pic", pic).putOpt("bmiddle_pic", pic);
		Status retweeted = statuses.get(s.retweeted());
		return retweeted == null ? o : o.put("retweeted_status", status(retweeted));
	}

	private JSONObject resultUser(Device d) throws JSONException {
		User u = d.uid == null ? null : users.get(d.uid);
		return new JSONObject().put("keys", d.key).put("account_id", d.accountId).put("user_name", u == null ? "" : u.name())
				.put("user_avatar", u == null ? "" : img(u.avatar())).put("hasaccount", u != null);
	}

	private static JSONObject msg(boolean result, String code, String msg, Object data) throws JSONException {
		return new JSONObject().put("result", result).put("resultcode", code).put("msg", msg).putOpt("data", data);
	}

	/**
	 * Unlike the Weibo API's error answers, these carry no request field naming the called path.
	 */
	private static JSONObject weiboError(String error, int code) throws JSONException {
		return new JSONObject().put("error", error).put("error_code", code);
	}

	interface ToJson<T> {
		JSONObject of(T t) throws JSONException;
	}

	/** 第 p 页（从1起，缺省为1），每页 PAGE_SIZE 条 */
	private static <T> JSONObject paged(Req r, List<T> all, ToJson<T> toJson) throws JSONException {
		int p = Math.max(1, num(r.p.get("p")));
		JSONArray list = new JSONArray();
		for (int i = (p - 1) * PAGE_SIZE; i < Math.min(all.size(), p * PAGE_SIZE); i++) list.put(toJson.of(all.get(i)));
		return new JSONObject().put("p", p).put("totalpage", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("list", list);
	}

	/** 列表的时间点：翻页时沿用第一页的 sincetime，第一页为现在 */
	private static long sinceTime(Req r) {
		try {
			if (num(r.p.get("p")) > 1) return DATE_FORMATTER.parse(r.p.get("st")).getTime();
		} catch (Exception e) {
			// 没有或无法解析的 st：从现在算起
		}
		return System.currentTimeMillis() / 1000 * 1000;
	}

	/** when 所指的时间范围 [起, 止]，缺省为24小时内 */
	private static long[] range(String when, long now) {
		ZonedDateTime midnight = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
				.atStartOfDay(ZoneId.systemDefault());
		long today = midnight.toInstant().toEpochMilli();
		switch (String.valueOf(when)) {
		case "today":
			return new long[] { today, now };
		case "yesterday":
			return new long[] { midnight.minusDays(1).toInstant().toEpochMilli(), today - 1 };
		case "8h":
			return new long[] { now - 8 * HOUR, now };
		case "48h":
		case "2d":
			return new long[] { now - 48 * HOUR, now };
		case "week":
		case "7d":
			return new long[] { now - 7 * 24 * HOUR, now };
		default:
			return new long[] { now - 24 * HOUR, now };
		}
	}

	private Token token(String token) {
		Token t = token == null ? null : tokens.get(token);
		return t != null && t.expires > System.currentTimeMillis() ? t : null;
	}

	private Config config(String uid) {
		return configs.computeIfAbsent(uid, k -> new Config());
	}

	/** 路径中的微博用户id，为空时取请求头 keys 所绑定的用户 */
	private String uid(Req r, String uid) {
		Device d = devices.get(r.ex.getRequestHeaders().getFirst("keys"));
		return !uid.isEmpty() || d == null || d.uid == null ? uid : d.uid;
	}

	private String img(String name) {
		return baseUrl() + "img/" + name + ".png";
	}

	private static String date(long time) {
		return DATE_FORMATTER.format(new Date(time));
	}

	/** a 是否比 b 新（按点分的数字逐段比较） */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
			if (diff != 0) return diff > 0;
		}
		return false;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** 一次请求：参数取自查询串，及 JSON、表单或 multipart 的请求体 */
	static class Req {
		final HttpExchange ex;
		final Map<String, String> p = new HashMap<String, String>();
		String[] g;
		byte[] pic;

		Req(HttpExchange ex) {
			this.ex = ex;
		}

		void parse() throws Exception {
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			// loopj sends the JSON bodies as text/plain (the StringEntity's own type wins over the one passed)
			if (body.length > 0 && body[0] == '{') {
				JSONObject json = new JSONObject(new String(body, UTF_8));
				for (Iterator<String> it = json.keys(); it.hasNext();) {
					String k = it.next();
					p.put(k, String.valueOf(json.get(k)));
				}
			} else if (type.startsWith("multipart/form-data")) {
				String s = new String(body, ISO_8859_1);
				for (String part : s.split("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
					int head = part.indexOf("\r\n\r\n");
					Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
					if (head < 0 || !m.find() || m.start() > head) continue;
					String value = part.substring(head + 4, part.length() - 2);
					if (part.substring(0, head).contains("filename=")) pic = value.getBytes(ISO_8859_1);
					else p.put(m.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
				}
			} else {
				form(new String(body, UTF_8));
			}
		}

		private void form(String s) {
			if (s == null || s.isEmpty()) return;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}

		/** 路径是否匹配，匹配时 g 为各分组 */
		boolean is(String regex) {
			Matcher m = Pattern.compile(regex).matcher(ex.getRequestURI().getRawPath().substring(1));
			if (!m.matches()) return false;
			g = new String[m.groupCount()];
			for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
			return true;
		}

		void send(int code, String type, byte[] bytes) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}

		void json(int code, JSONObject json) throws IOException {
			send(code, "application/json;charset=UTF-8", json.toString().getBytes(UTF_8));
		}

		void html(String title, String body) throws IOException {
			send(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
					+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(UTF_8));
		}
	}
}
