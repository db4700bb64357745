/*
 * Serves HTTP on the loopback address through one synchronized handler, which sends paths under
 * the API prefix to api, paths under /sns/ to weixin and /head/NAME.png to a generated avatar, and
 * answers 404 for anything else or for a call either switch does not know. All state lives in the
 * maps of users, web tokens, single-use codes, access and refresh tokens, documents and orders.
 * Sign-in calls add a fresh web token each time. The first exchange of a WeChat code creates a
 * system user and binds it to that WeChat user. Users, codes and documents are seeded by calling
 * addUser, issueWeixinCode and addDocument, as main does after start.
 */
package com.syvolin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.SecurityUtil;

import net.sourceforge.simcpux.MD5;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the vendor's server and for WeChat's sign-in API, so the app's own calls
 * (MyConstance's URLs, MyWeixinHtppUtil, DocumentFactory) get answers on this machine (loopback).
 * Plain Java. It keeps real state (users, tokens and codes it issued, documents, orders) and
 * answers from it. It answers unpaid: every user is in group 0 with end_time 0, the rules it sends
 * grant no right ({"vip_video_watermark":0}), and nothing in it makes a VIP.
 * Point the app at it with -Dsyvolin.server=http://ADDRESS:PORT.
 */
public class StandInServer {
	private static final String API = "/sywapp/public/index.php/v1/";
	private static final String NO_RIGHTS = "{\"" + RulesAccessManager.VIP_VIDEO_WATERMARK + "\":0}";
	private static final long TOKEN_SECONDS = 7200;

	private static class User {
		String username;
		String password; // plain
		WxUser weixin; // set when a WeChat user is bound to it
	}

	private static class WxUser {
		String openid, nickname, sex, language, city, province, country, unionid;
		User bound;
	}

	private static class Token {
		WxUser user;
		long expires; // ms
	}

	private static class Order {
		User user;
		boolean cancelled;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, User> webTokens = new HashMap<>();
	private final Map<String, WxUser> weixinUsers = new HashMap<>();
	private final Map<String, WxUser> codes = new HashMap<>(); // single use
	private final Map<String, Token> accessTokens = new HashMap<>();
	private final Map<String, WxUser> refreshTokens = new HashMap<>();
	private final Map<String, String[]> documents = new LinkedHashMap<>(); // id -> title, content
	private final Map<Integer, Order> orders = new HashMap<>();

	/** Listens on loopback; port 0 takes a free port. Answers the port. */
	public synchronized int start(int port) throws IOException {
		// The server speaks plain HTTP on loopback only, whereas WeChat's sign-in API is served
		// over HTTPS from WeChat's own host.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void addUser(String username, String password) {
		User user = new User();
		user.username = username;
		user.password = password;
		users.put(username, user);
	}

	/** What WeChat hands the app after the user agrees: a one-time code for this WeChat user. */
	public synchronized String issueWeixinCode(String openid, String nickname, String sex, String province, String city) {
		WxUser user = weixinUsers.get(openid);
		if (user == null) {
			user = new WxUser();
			user.openid = openid;
			user.unionid = "u_" + openid;
			user.language = "zh_CN";
			user.country = "中国";
			weixinUsers.put(openid, user);
		}
		user.nickname = nickname;
		user.sex = sex;
		user.province = province;
		user.city = city;
		String code = newToken();
		codes.put(code, user);
		return code;
	}

	/** Answers the new document's id. */
	public synchronized String addDocument(String title, String content) {
		String id = String.valueOf(documents.size() + 1);
		documents.put(id, new String[] {title, content});
		return id;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = params(exchange);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String type = "application/json; charset=utf-8";
		String body;
		if (path.startsWith(API)) {
			String call = path.substring(API.length()).replaceAll("/$", "");
			body = api(call, p, base);
			if (call.equals("document_factory/get_document_content")) {
				type = "text/html; charset=utf-8";
			} else if (call.equals("order/cancel")) {
				type = "text/plain; charset=utf-8";
			}
		} else if (path.startsWith("/sns/")) {
			body = weixin(path.substring(5), p, base);
		} else if (path.startsWith("/head/") && path.endsWith(".png")) {
			String name = URLDecoder.decode(path.substring(6, path.length() - 4), "UTF-8");
			if (users.containsKey(name) || weixinUsers.containsKey(name)) {
				send(exchange, 200, "image/png", headImage(name));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
			return;
		} else {
			body = null;
		}
		if (body == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The vendor's API; null = no such call. */
	private String api(String call, Map<String, String> p, String base) {
		switch (call) {
			case "system_user/login": {
				User user = users.get(p.get("username"));
				if (user == null) {
					return json("status", -2, "data", "用户名不存在");
				}
				// The app sends SecurityUtil.encrypt(password, MD5 of the username)
				String sent = SecurityUtil.decrypt(p.get("password"), MD5.getMessageDigest(user.username.getBytes()));
				if (!user.password.equals(sent)) {
					return json("status", -1, "data", "密码错误");
				}
				return json(signedIn(user, 1).toArray());
			}
			case "system_user/logout":
				return json("status", webTokens.remove(p.get("web_token")) != null ? 1 : -1);
			case "system_user/update_info": {
				User user = webTokens.get(p.get("web_token"));
				if (user == null || !user.username.equals(p.get("username"))) {
					return json("status", -1);
				}
				return json("status", 1, "group_id", 0, "rules", SecurityUtil.encrypt(NO_RIGHTS, p.get("web_token")));
			}
			case "weixin_user/web_access": {
				WxUser wx = codes.remove(p.get("code"));
				if (wx == null) {
					return json("errcode", 40029, "errmsg", "invalid code");
				}
				// 1: bound just now, the new system user's password is sent once; 2: bound before
				int status = 2;
				if (wx.bound == null) {
					User user = new User();
					user.username = "wx_" + wx.openid;
					user.password = newToken().substring(0, 8);
					user.weixin = wx;
					users.put(user.username, user);
					wx.bound = user;
					status = 1;
				}
				List<Object> answer = signedIn(wx.bound, status);
				if (status == 1) {
					answer.addAll(List.of("password", wx.bound.password));
				}
				answer.addAll(tokens(wx));
				return json(answer.toArray());
			}
			case "weixin_user/update": {
				WxUser wx = weixinUsers.get(p.get("openid"));
				if (wx == null) {
					return json("status", -1);
				}
				wx.nickname = p.get("nickname");
				wx.sex = p.get("sex");
				wx.language = p.get("language");
				wx.city = p.get("city");
				wx.province = p.get("province");
				wx.country = p.get("county");
				return json("status", 1);
			}
			case "vip/before_100": {
				// The users it knows, each with end_time 0: none of them is VIP
				List<String> list = new ArrayList<>();
				for (User user : users.values()) {
					if (list.size() == 100) {
						break;
					}
					String nickname = user.weixin != null ? user.weixin.nickname : user.username;
					String head = user.weixin != null ? user.weixin.openid : user.username;
					list.add(json("end_time", 0, "username", user.username, "nickname", nickname, "headimgurl", headUrl(base, head)));
				}
				return json("return_code", 1, "data", "[" + String.join(",", list) + "]");
			}
			case "order/post_pre_order": {
				User user = webTokens.get(p.get("web_token"));
				if (user == null) {
					return json("status", -1, "data", "未登录");
				}
				Order order = new Order();
				order.user = user;
				int id = orders.size() + 1;
				orders.put(id, order);
				return json("status", 1, "order_id", id);
			}
			case "order/cancel": {
				Order order = orders.get(Integer.valueOf(p.get("order_id")));
				if (order == null || order.cancelled || order.user != webTokens.get(p.get("web_token"))) {
					return "fail";
				}
				order.cancelled = true;
				return "success";
			}
			case "document_factory/get_documents": {
				int page = Integer.parseInt(p.get("page"));
				int rows = Integer.parseInt(p.get("rows"));
				List<String> list = new ArrayList<>();
				int index = 0;
				for (Map.Entry<String, String[]> doc : documents.entrySet()) {
					if (index >= (page - 1) * rows && index < page * rows) {
						list.add(json("id", doc.getKey(), "title", doc.getValue()[0]));
					}
					index++;
				}
				return "{\"status\":1,\"total\":" + documents.size() + ",\"data\":[" + String.join(",", list) + "]}";
			}
			case "document_factory/get_document_content": {
				String[] doc = documents.get(p.get("id"));
				return doc == null ? null : html(doc[1]);
			}
			default:
				return null;
		}
	}

	/** WeChat's sign-in API; null = no such call. */
	private String weixin(String call, Map<String, String> p, String base) {
		switch (call) {
			case "auth": {
				Token token = accessTokens.get(p.get("access_token"));
				if (token == null || !token.user.openid.equals(p.get("openid")) || token.expires < System.currentTimeMillis()) {
					return json("errcode", 42001, "errmsg", "access_token expired");
				}
				return json("errcode", 0, "errmsg", "ok");
			}
			case "oauth2/refresh_token": {
				WxUser wx = refreshTokens.remove(p.get("refresh_token"));
				if (wx == null) {
					return json("errcode", 40030, "errmsg", "invalid refresh_token");
				}
				return json(tokens(wx).toArray());
			}
			case "userinfo": {
				Token token = accessTokens.get(p.get("access_token"));
				if (token == null || !token.user.openid.equals(p.get("openid")) || token.expires < System.currentTimeMillis()) {
					return json("errcode", 40001, "errmsg", "invalid credential");
				}
				WxUser wx = token.user;
				// The userinfo answer here has no privilege list, which WeChat's userinfo answer
				// carries. The head image link points back at this server's /head/ path, using the
				// openid as the name.
				return json("openid", wx.openid, "nickname", wx.nickname, "sex", Integer.parseInt(wx.sex),
						"language", wx.language, "city", wx.city, "province", wx.province, "country", wx.country,
						"headimgurl", headUrl(base, wx.openid), "unionid", wx.unionid);
			}
			default:
				return null;
		}
	}

	/** Answer fields: a new web token for the user, with its group and rules (encrypted with that token). */
	private List<Object> signedIn(User user, int status) {
		String webToken = newToken();
		webTokens.put(webToken, user);
		String rules = SecurityUtil.encrypt(NO_RIGHTS, webToken);
		return new ArrayList<>(List.of("status", status, "web_token", webToken, "username", user.username, "group_id", 0, "rules", rules));
	}

	/** Answer fields: new access and refresh tokens for the WeChat user. */
	private List<Object> tokens(WxUser wx) {
		Token token = new Token();
		token.user = wx;
		token.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
		String access = newToken();
		String refresh = newToken();
		accessTokens.put(access, token);
		refreshTokens.put(refresh, wx);
		// This token answer has no scope field, which WeChat's token answers carry. expires_in is
		// the fixed TOKEN_SECONDS (7200), and the matching expiry is kept in milliseconds in the
		// Token.
		return List.of("access_token", access, "expires_in", TOKEN_SECONDS, "refresh_token", refresh, "openid", wx.openid);
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String headUrl(String base, String name) {
		try {
			return base + "/head/" + URLEncoder.encode(name, "UTF-8") + ".png";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small PNG in a colour of the name's own. */
	private static byte[] headImage(String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** JSON object from key/value pairs; text goes out ASCII-only (\\u escapes). */
	private static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':');
			Object v = kv[i + 1];
			sb.append(v instanceof Number ? v.toString() : quote(String.valueOf(v)));
		}
		return sb.append('}').toString();
	}

	private static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** HTML goes out ASCII-only too (numeric character references), whatever charset the reader takes. */
	private static String html(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append(c > 0x7e ? "&#" + (int) c + ";" : String.valueOf(c));
		}
		return sb.toString();
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> map = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs it by hand: port (default 8123), a demo user and 12 demo documents. */
	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer();
		int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
		s.addUser("demo", "123456");
		for (int i = 1; i <= 12; i++) {
			s.addDocument("使用教程 " + i, "<h3>使用教程 " + i + "</h3><p>第 " + i + " 篇：选择视频，框选水印区域，点击裁剪保存。</p>");
		}
		String address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
		System.out.println("StandInServer at " + address + "  (run the app with -Dsyvolin.server=" + address + ")");
		System.out.println("demo user: demo / 123456; a WeChat code: " + s.issueWeixinCode("demo_openid", "演示用户", "1", "广东", "深圳"));
	}
}
