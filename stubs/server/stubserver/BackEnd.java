/*
 * Stand-in for the app's back-end (accounts, topics, activities, matching, notices, uploads), part
 * of the server replacement. All state is in memory; uploads go to a temporary folder and are
 * served back under /media/<file>. Verification codes are printed to stdout instead of an SMS.
 * /admin/<verb> does what an administrator does (see admin).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class BackEnd implements HttpHandler {

	static final String NO_SESSION = "sessionDoesNotExist";
	static final String NO_SESSION_JSON = "{\"status\":\"sessionDoesNotExist\"}";
	static final String NOT_EXIST = "doesNotExist";
	static final int PAGE = 10;

	static class User {
		int id;
		String phone, password, nickName, gender, school, avatar = "", signature = "", height = "",
				constellation = "", intrestedIn = "", nature = "", focusArea = "", email = "",
				isComplete = "False", level = "1", verifyImage = "";
	}

	/** A topic. */
	static class Theme {
		int id, author;
		String school, title, tagSelf, isImage;
		long created, updated;
	}

	/** A floor of a topic or of an activity: its body or a reply. */
	static class Post {
		int id, root, parent, author, likes;
		String content;
		long time;
		boolean body;
	}

	static class Act {
		int id, author;
		String school, title, abstr, pic, start, end, belong;
		long created, updated;
	}

	static class Apply {
		int user, act;
		String realName, department, grade;
	}

	/** A notice of a like or a reply for its receiver. */
	static class Notice {
		int id, receiver, themeId;
		String type, title, actorName, belong, isRead = "False";
		int actor;
		long time;
	}

	static class Match {
		int id, a, b;
		String date, da = "", db = "";
	}

	private int next = 1;
	private final Random random = new Random();
	private final TreeMap<Integer, User> users = new TreeMap<Integer, User>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, String> resetCodes = new HashMap<String, String>();
	private final Map<String, Long> resetCodeTimes = new HashMap<String, Long>();
	private final Map<String, Long> resetAllowed = new HashMap<String, Long>();
	private final TreeMap<Integer, Theme> themes = new TreeMap<Integer, Theme>();
	private final TreeMap<Integer, Post> posts = new TreeMap<Integer, Post>();
	private final TreeMap<Integer, Act> acts = new TreeMap<Integer, Act>();
	private final TreeMap<Integer, Post> actPosts = new TreeMap<Integer, Post>();
	private final Set<String> likes = new HashSet<String>();
	private final List<Apply> applies = new ArrayList<Apply>();
	private final TreeMap<Integer, Notice> notices = new TreeMap<Integer, Notice>();
	private final Set<String> friends = new HashSet<String>();
	private final TreeMap<Integer, Match> matches = new TreeMap<Integer, Match>();
	private String matchDate = "";
	private long lastStamp;
	private final Map<String, Integer> uploads = new HashMap<String, Integer>();
	private final List<String> feedback = new ArrayList<String>();
	private String versionNum = "0.80", downloadUrl = "", updateDetail = "";
	private long updateTime = System.currentTimeMillis();
	private final File media;

	public BackEnd() {
		try {
			media = Files.createTempDirectory("stubserver-media").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// the system account the app names as the sender of official messages
		User admin = new User();
		admin.id = next++;
		admin.phone = "admin";
		admin.password = Long.toHexString(random.nextLong());
		admin.nickName = "官方_暖小hi";
		admin.gender = "";
		admin.school = "";
		admin.isComplete = "True";
		users.put(admin.id, admin);
	}

	/** Makes the two users friends; the chat service calls it when an invitation is accepted. */
	public synchronized void makeFriends(String phoneA, String phoneB) {
		User a = byPhone(phoneA), b = byPhone(phoneB);
		if (a != null && b != null && a != b) {
			friends.add(pair(a.id, b.id));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Req req = new Req(ex);
			String path = req.path.length() > 1 && req.path.endsWith("/")
					? req.path.substring(0, req.path.length() - 1) : req.path;
			if (path.startsWith("/media/")) {
				File f = new File(media, path.substring(7));
				if (path.indexOf("..") < 0 && f.isFile()) {
					Req.send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
				} else {
					Req.send(ex, 404, "text/plain", new byte[0]);
				}
				return;
			}
			String reply;
			synchronized (this) {
				reply = path.startsWith("/admin/") ? admin(path.substring(7), req) : route(path, req);
			}
			if (reply == null) {
				Req.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			// outside the lock: the chat service may call makeFriends while it holds its own
			if (req.chatPhone != null) {
				if (req.chatNew) {
					StubServer.chat.createAccount(req.chatPhone, req.chatPassword);
				} else {
					StubServer.chat.setPassword(req.chatPhone, req.chatPassword);
				}
			}
			System.out.println("[back-end] " + path + " " + req.params.keySet() + " -> "
					+ (reply.length() > 160 ? reply.substring(0, 160) + "…" : reply));
			Req.send(ex, 200, "text/plain; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			Req.send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private String route(String path, Req r) throws IOException {
		switch (path) {
		// accounts and profile
		case "/sighin_sighout": return register(r);
		case "/sighin_sighout/android_login": return login(r);
		case "/sighin_sighout/android_logout": sessions.remove(r.p("sessionId")); return "ok";
		case "/sighin_sighout/keepalivelogin": return keepAlive(r);
		case "/sighin_sighout/authenticate_phoneNumber": return byPhone(r.p("phoneNumber")) != null ? "True" : "False";
		case "/sighin_sighout/utilverificationCode": return sendCode(r.p("phoneNumber").trim(), "register");
		case "/sighin_sighout/anthenticate_nickName": return byNick(r.p("nickName")) != null ? "True" : "False";
		case "/sighin_sighout/utilgetVerifyCode": return getResetCode(r);
		case "/sighin_sighout/utilreturnPassword": return checkResetCode(r);
		case "/sighin_sighout/utilsetnewpwd": return setNewPassword(r);
		case "/sighin_sighout/utilphoneNumberToNickName": return phoneToNick(r);
		case "/sighin_sighout/utilversionupdate": return version(r);
		case "/sighin_sighout/changepassword": return changePassword(r);
		case "/sighin_sighout/uploadimage": return uploadAvatar(r);
		case "/sighin_sighout/sign_in_second": return examine(r);
		case "/sighin_sighout/changepersonaldetail": return changeDetail(r);
		case "/sighin_sighout/changepersonaldetailnickName":
		case "/sighin_sighout/changepersonaldetailheight":
		case "/sighin_sighout/changepersonaldetailintrestedIn":
		case "/sighin_sighout/changepersonaldetailnature":
		case "/sighin_sighout/changepersonaldetailconstellation":
			return changeField(path.substring("/sighin_sighout/changepersonaldetail".length()), r);
		case "/sighin_sighout/changesignature": return changeSignature(r);
		case "/sighin_sighout/searchpersonaldetail": return myDetail(r);
		case "/sighin_sighout/searchpersonaldetailother": return otherDetail(r);
		case "/sighin_sighout/searchpersonalfriends": return friendList(r);
		case "/sighin_sighout/collectfeedback": return collectFeedback(r);
		case "/sighin_sighout/cancelmatching": return cancelMatching(r);
		// topics
		case "/community/newpic": return upload(r, "myfile", "community", "False");
		case "/community/newarticle": return newTopic(r);
		case "/community/communitynewarticlerepeat": return editTopic(r);
		case "/community/deletecommunityimage": return deleteImages(r);
		case "/community/requestlist": return topicList(r);
		case "/community/replylist": return replyTopic(r);
		case "/community/clickpraise": return like(r, false);
		case "/community/openlist": return openTopic(r);
		case "/community/delarticletheme": return deleteTopicPost(r);
		case "/community/setisread": return setRead(r);
		case "/community/requestinform": return noticeList(r);
		case "/community/searchpersonalarticle": return myTopics(r, false);
		case "/community/searchpersonalreply": return myTopics(r, true);
		// activities
		case "/activity/requestactivitylist": return actList(r);
		case "/activity/openactivitylist": return openAct(r);
		case "/activity/replyactivitylist": return replyAct(r);
		case "/activity/clickactivitypraise": return like(r, true);
		case "/activity/delactivityArticledelete": return deleteActPost(r);
		case "/activity/newactivity": return newAct(r);
		case "/activity/activitynewpic": return upload(r, "myfile", "activity", "");
		case "/activity/communitynewactivityrepeat": return editAct(r);
		case "/activity/applyactivity": return applyAct(r);
		case "/activity/searchpersonalactivity": return myActs(r, "send");
		case "/activity/searchpersonalactivityreply": return myActs(r, "reply");
		case "/activity/searchpersonalactivityapply": return myActs(r, "apply");
		// matching
		case "/fate/fatestart": return fateStart(r);
		case "/fate/fatelike": return fateLike(r);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- accounts and profile

	private String register(Req r) {
		String phone = r.p("phoneNumber");
		if (phone.length() == 0 || byPhone(phone) != null || byNick(r.p("nickName")) != null) {
			return "False";
		}
		User u = new User();
		u.id = next++;
		u.phone = phone;
		u.password = r.p("password");
		u.school = r.p("schoolId_id");
		u.nickName = r.p("nickName");
		u.gender = r.p("sex");
		users.put(u.id, u);
		r.chatPhone = phone;
		r.chatPassword = u.password;
		r.chatNew = true;
		return "True";
	}

	private String login(Req r) {
		User u = byPhone(r.p("phoneNumber"));
		if (u == null) {
			return "phoneNumberDoesNotExist";
		}
		if (!u.password.equals(r.p("password"))) {
			return "passwordError";
		}
		String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(session, u.id);
		return new Req.Json().put("nickName", u.nickName).put("schoolId_id", u.school).put("id", u.id)
				.put("phoneNumber", u.phone).put("userIdAvatar", u.avatar).put("sessionId", session)
				.put("signature", u.signature).put("isComplete", u.isComplete).put("level", u.level)
				.toString();
	}

	private String keepAlive(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		return new Req.Json().put("status", "ok").put("isComplete", u.isComplete).put("level", u.level).toString();
	}

	/** Issues a 6-digit code; with no SMS it goes to the log. */
	private String sendCode(String phone, String purpose) {
		String code = String.format("%06d", random.nextInt(1000000));
		System.out.println("[sms] to " + phone + " (" + purpose + "): verification code " + code);
		return code;
	}

	private String getResetCode(Req r) {
		String phone = r.p("phoneNumber");
		if (byPhone(phone) == null) {
			return "False";
		}
		resetCodes.put(phone, sendCode(phone, "reset"));
		resetCodeTimes.put(phone, System.currentTimeMillis());
		return "True";
	}

	private String checkResetCode(Req r) {
		String phone = r.p("phoneNumber");
		Long at = resetCodeTimes.get(phone);
		if (at == null || System.currentTimeMillis() - at > 10 * 60000
				|| !r.p("verifyCode").equals(resetCodes.get(phone))) {
			return "False";
		}
		resetCodes.remove(phone);
		resetAllowed.put(phone, System.currentTimeMillis());
		return "True";
	}

	private String setNewPassword(Req r) {
		String phone = r.p("phoneNumber");
		Long at = resetAllowed.remove(phone);
		User u = byPhone(phone);
		if (u == null || at == null || System.currentTimeMillis() - at > 10 * 60000) {
			return "timeOut";
		}
		u.password = r.p("newPwd");
		r.chatPhone = phone;
		r.chatPassword = u.password;
		return "ok";
	}

	private String phoneToNick(Req r) {
		User u = byPhone(r.p("phoneNumber"));
		// any other text would be shown as a name
		return me(r) == null || u == null ? "" : u.nickName;
	}

	private String version(Req r) {
		if (new BigDecimal(r.p("version")).compareTo(new BigDecimal(versionNum)) >= 0) {
			return "ok";
		}
		return new Req.Json().put("versionNum", versionNum).put("downloadUrl", downloadUrl)
				.put("updateTime", fmt(updateTime)).put("updateDetail", updateDetail).toString();
	}

	private String changePassword(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		if (!u.password.equals(r.p("originalPwd"))) {
			return "passwordError";
		}
		String pwd = r.p("newPwd");
		if (pwd.length() < 6 || pwd.length() > 16) {
			return "False";
		}
		u.password = pwd;
		r.chatPhone = u.phone;
		r.chatPassword = pwd;
		return "ok";
	}

	private String uploadAvatar(Req r) throws IOException {
		User u = me(r);
		String path = upload(r, "avatar", "avatar", "False");
		if (u != null && !path.equals("False")) {
			u.avatar = path;
		}
		return path;
	}

	private String examine(Req r) throws IOException {
		User u = me(r);
		String path = upload(r, "image", "verify", "False");
		if (u == null || path.equals("False")) {
			return "False";
		}
		u.verifyImage = path;
		if (r.p("schoolId").length() > 0) {
			u.school = r.p("schoolId");
		}
		u.isComplete = "Waitting";
		return "ok";
	}

	private String changeDetail(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		u.height = r.p("height");
		u.constellation = r.p("constellation");
		u.intrestedIn = r.p("intrestedIn");
		u.nature = r.p("nature");
		return "ok";
	}

	private String changeField(String field, Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		String value = r.p(field);
		if (field.equals("nickName")) {
			User other = byNick(value);
			if (other != null && other != u) {
				return "True";
			}
			u.nickName = value;
		} else if (field.equals("height")) {
			u.height = value;
		} else if (field.equals("intrestedIn")) {
			u.intrestedIn = value;
		} else if (field.equals("nature")) {
			u.nature = value;
		} else {
			u.constellation = value;
		}
		return "ok";
	}

	private String changeSignature(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		u.signature = r.p("signature");
		return "ok";
	}

	private String myDetail(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		return new Req.Json().put("focusArea", u.focusArea).put("gender", u.gender).put("height", u.height)
				.put("constellation", u.constellation).put("intrestedIn", u.intrestedIn).put("nature", u.nature)
				.put("email", u.email).put("isComplete", u.isComplete).put("schoolId_id", u.school).toString();
	}

	private String otherDetail(Req r) {
		User u = byNick(r.p("nickName"));
		if (u == null) {
			return NOT_EXIST;
		}
		return new Req.Json().put("nickName", u.nickName).put("userIdAvatar", u.avatar).put("gender", u.gender)
				.put("height", u.height).put("signature", u.signature).put("constellation", u.constellation)
				.put("school", u.school).put("phoneNumber", u.phone).toString();
	}

	private String friendList(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		List<String> info = new ArrayList<String>();
		for (User f : users.values()) {
			if (friends.contains(pair(u.id, f.id))) {
				info.add(new Req.Json().put("avatar", f.avatar).put("nickName", f.nickName)
						.put("phoneNumber", f.phone).toString());
			}
		}
		return new Req.Json().put("status", info.isEmpty() ? "nodata" : "ok").raw("info", Req.Json.array(info))
				.toString();
	}

	private String collectFeedback(Req r) {
		User u = me(r);
		feedback.add(fmt(System.currentTimeMillis()) + " " + (u == null ? "" : u.phone) + ": " + r.p("content"));
		return "反馈成功，谢谢您的意见";
	}

	private String cancelMatching(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		u.isComplete = "Warning";
		return "ok";
	}

	// ---------------------------------------------------------------- topics

	/** Stores the file part; returns its path (host/media/file) or the failure text. */
	private String upload(Req r, String part, String kind, String failure) throws IOException {
		User u = me(r);
		byte[] data = r.files.get(part);
		if (u == null || data == null || data.length == 0) {
			return failure;
		}
		String given = r.fileNames.get(part);
		String ext = given.lastIndexOf('.') > 0 ? given.substring(given.lastIndexOf('.')).toLowerCase() : ".jpg";
		if (!ext.matches("\\.[a-z0-9]{1,5}")) {
			ext = ".jpg";
		}
		String name = kind + "_" + (next++) + ext;
		Files.write(new File(media, name).toPath(), data);
		uploads.put(name, u.id);
		return r.host + "/media/" + name;
	}

	private String newTopic(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		String tag = r.p("tagSelf");
		if ((tag.equals("0") || tag.equals("-1")) && !u.level.equals("1203")) {
			return "False";
		}
		Theme t = new Theme();
		t.id = next++;
		t.author = u.id;
		t.school = r.p("schoolId").length() > 0 ? r.p("schoolId") : u.school;
		t.title = r.p("title");
		t.tagSelf = tag;
		t.isImage = r.p("isImage").equals("True") ? "True" : "False";
		t.created = t.updated = stamp();
		themes.put(t.id, t);
		Post body = newPost(posts, t.id, t.id, u.id, r.p("content"));
		body.body = true;
		return "ok";
	}

	private String editTopic(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Post body = posts.get(toInt(r.p("articleId")));
		if (body == null || !body.body) {
			return NOT_EXIST;
		}
		if (body.author != u.id && !canManage(u)) {
			return "False";
		}
		Theme t = themes.get(body.root);
		t.title = r.p("title");
		if (r.p("tag").matches("-1|[0-6]") && (!r.p("tag").matches("-1|0") || u.level.equals("1203"))) {
			t.tagSelf = r.p("tag");
		}
		body.content = r.p("content");
		t.isImage = body.content.contains("<" + r.host + "/media/") ? "True" : "False";
		return "ok";
	}

	private String deleteImages(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		// {"list":[{"name":"woshidoubi/<file>"},…]}, the slash maybe escaped
		Matcher m = Pattern.compile("woshidoubi\\\\?/([^\"\\\\/]+)").matcher(r.p("imagePath"));
		while (m.find()) {
			Integer owner = uploads.get(m.group(1));
			if (owner != null && (owner == u.id || canManage(u))) {
				uploads.remove(m.group(1));
				new File(media, m.group(1)).delete();
			}
		}
		return "ok";
	}

	private String topicList(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		String cursor = r.p("lastThemeTime");
		List<Theme> info = new ArrayList<Theme>(), top = new ArrayList<Theme>(), area = new ArrayList<Theme>();
		for (Theme t : themes.values()) {
			if (t.tagSelf.equals("-1")) {
				area.add(t);
			} else if (t.school.equals(u.school)) {
				if (t.tagSelf.equals("0")) {
					top.add(t);
				} else if (before(t.updated, cursor)) {
					info.add(t);
				}
			}
		}
		boolean first = isFirst(cursor);
		if (!first) {
			top.clear();
			area.clear();
		}
		String status = status(info);
		if (status.equals("nodata") && !(top.isEmpty() && area.isEmpty())) {
			status = "lack";
		}
		return new Req.Json().put("status", status).raw("info", topics(page(info)))
				.raw("topInfo", topics(sorted(top))).raw("topAreaInfo", topics(sorted(area))).toString();
	}

	private String replyTopic(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Theme t = themes.get(toInt(r.p("rootId")));
		if (t == null) {
			return NOT_EXIST;
		}
		Post p = newPost(posts, t.id, toInt(r.p("parentId")), u.id, r.p("content"));
		t.updated = stamp();
		notifyReply(p, posts, t.author, t.id, t.title, "reply", "", u);
		// the client adds 8 hours to this time: it is sent in UTC
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new Req.Json().put("rootId_id", t.id).put("countLike", p.likes).put("content", p.content)
				.put("userId_id", u.id).put("articleId", p.id).put("parentId", p.parent)
				.put("createTime", utc.format(new Date(p.time))).toString();
	}

	/** Likes a floor of a topic or of an activity, once per user, and tells its author. */
	private String like(Req r, boolean act) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Post p = (act ? actPosts : posts).get(toInt(r.p("articleId")));
		if (p == null) {
			return NOT_EXIST;
		}
		if (!likes.add(u.id + ":" + p.id)) {
			return "False";
		}
		p.likes++;
		if (act) {
			Act a = acts.get(p.root);
			notice(p.author, u, "aGoods", a.id, a.title, a.belong);
		} else {
			Theme t = themes.get(p.root);
			notice(p.author, u, "goods", t.id, t.title, "");
		}
		return "ok";
	}

	private String openTopic(Req r) {
		Theme t = themes.get(toInt(r.p("themeId")));
		if (t == null) {
			return "{\"status\":\"nodata\",\"info\":[]}";
		}
		int last = toInt(r.p("lastReplyId"));
		List<String> info = new ArrayList<String>();
		int more = 0;
		for (Post p : posts.values()) {
			if (p.root == t.id && (last == 0 || !p.body && p.id > last)) {
				if (info.size() < (last == 0 ? PAGE + 1 : PAGE)) {
					info.add(post(p, false));
				} else {
					more++;
				}
			}
		}
		String status = info.isEmpty() ? "nodata" : more > 0 ? "OK" : "lack";
		return new Req.Json().put("status", status).raw("info", Req.Json.array(info)).toString();
	}

	private String deleteTopicPost(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Post p = posts.get(toInt(r.p("articleId")));
		if (p == null) {
			return NOT_EXIST;
		}
		if (p.author != u.id && themes.get(p.root).author != u.id && !canManage(u)) {
			return "False";
		}
		if (p.body) {
			themes.remove(p.root);
			removeFloors(posts, p.root, "goods", "reply");
		} else {
			posts.remove(p.id);
		}
		return "ok";
	}

	private String setRead(Req r) {
		Notice n = notices.get(toInt(r.p("messageId")));
		if (n == null || !(n.type.startsWith("a") ? acts.containsKey(n.themeId) : themes.containsKey(n.themeId))) {
			return NOT_EXIST;
		}
		n.isRead = "True";
		return "ok";
	}

	private String noticeList(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		List<String> info = new ArrayList<String>();
		long dayAgo = System.currentTimeMillis() - 24 * 3600000L;
		for (Notice n : notices.descendingMap().values()) {
			if (n.receiver == u.id && (n.isRead.equals("False") || n.time >= dayAgo)) {
				info.add(new Req.Json().put("messageId", n.id).put("replyPersonName", n.actorName)
						.put("replyPersonId", n.actor).put("themeId", n.themeId).put("messageType", n.type)
						.put("content", n.title).put("isRead", n.isRead).put("commitTime", fmt(n.time))
						.put("belongClass", n.belong).toString());
			}
		}
		return new Req.Json().put("status", info.isEmpty() ? "nodata" : "OK").raw("info", Req.Json.array(info))
				.toString();
	}

	/** The caller's topics, or the topics the caller replied to. */
	private String myTopics(Req r, boolean replied) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		String cursor = replied ? r.p("lastArticleTime") : r.p("lastThemeTime");
		List<Theme> list = new ArrayList<Theme>();
		for (Theme t : themes.values()) {
			if ((replied ? hasReply(posts, t.id, u.id) : t.author == u.id) && before(t.updated, cursor)) {
				list.add(t);
			}
		}
		return new Req.Json().put("status", status(list)).raw("info", topics(page(list))).toString();
	}

	// ---------------------------------------------------------------- activities

	private String actList(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		String cursor = r.p("lastActivityTime");
		List<Act> list = new ArrayList<Act>();
		for (Act a : acts.descendingMap().values()) {
			if (a.belong.equals(r.p("belongClass")) && before(a.created, cursor)) {
				list.add(a);
			}
		}
		List<String> info = new ArrayList<String>();
		for (int i = 0; i < list.size() && i < PAGE; i++) {
			info.add(act(list.get(i)));
		}
		String status = list.isEmpty() ? "nodata" : list.size() > PAGE ? "OK" : "lack";
		return new Req.Json().put("status", status).raw("info", Req.Json.array(info)).toString();
	}

	/** The activity: its body and the first page of replies, or the page after lastReplyId. */
	private String openAct(Req r) {
		Act a = acts.get(toInt(r.p("themeId")));
		if (a == null) {
			return "ObjectDoesNotExist";
		}
		int last = toInt(r.p("lastReplyId"));
		List<String> info = new ArrayList<String>();
		int more = 0;
		for (Post p : actPosts.values()) {
			if (p.root == a.id && (last == 0 || !p.body && p.id > last)) {
				if (info.size() < (last == 0 ? PAGE + 1 : PAGE)) {
					info.add(post(p, true));
				} else {
					more++;
				}
			}
		}
		String status = info.isEmpty() ? "nodata" : more > 0 ? "OK" : "lack";
		return new Req.Json().put("status", status).put("title", a.title)
				.put("secondTitle", a.abstr).put("activityImage", a.pic).put("startTime", a.start)
				.put("endTime", a.end).raw("info", Req.Json.array(info)).toString();
	}

	private String replyAct(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Act a = acts.get(toInt(r.p("rootId")));
		if (a == null) {
			return NOT_EXIST;
		}
		Post p = newPost(actPosts, a.id, toInt(r.p("parentId")), u.id, r.p("content"));
		a.updated = p.time;
		notifyReply(p, actPosts, a.author, a.id, a.title, "aReply", a.belong, u);
		return new Req.Json().put("activityRootId_id", a.id).put("countLike", p.likes).put("content", p.content)
				.put("userId_id", u.id).put("articleId", p.id).put("parentId", p.parent)
				.put("createTime", fmt(p.time)).toString();
	}

	private String deleteActPost(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Post p = actPosts.get(toInt(r.p("articleId")));
		if (p == null) {
			return NOT_EXIST;
		}
		Act a = acts.get(p.root);
		if (p.author != u.id && a.author != u.id && !canManage(u)) {
			return "False";
		}
		if (p.body) {
			acts.remove(a.id);
			removeFloors(actPosts, a.id, "aGoods", "aReply");
			for (Iterator<Apply> it = applies.iterator(); it.hasNext();) {
				if (it.next().act == a.id) {
					it.remove();
				}
			}
		} else {
			actPosts.remove(p.id);
		}
		return "ok";
	}

	private String newAct(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		String belong = r.p("belongClass");
		if (belong.equals("official") && !u.level.equals("621") && !u.level.equals("1203")) {
			return "False";
		}
		Act a = new Act();
		a.id = next++;
		a.author = u.id;
		a.school = u.school;
		a.title = r.p("title");
		a.abstr = r.p("abstract");
		a.pic = r.p("activityPic");
		a.start = normalTime(r.p("startTime"));
		a.end = normalTime(r.p("endTime"));
		a.belong = belong;
		a.created = a.updated = stamp();
		acts.put(a.id, a);
		Post body = newPost(actPosts, a.id, a.id, u.id, r.p("content"));
		body.body = true;
		return "ok";
	}

	private String editAct(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Post body = actPosts.get(toInt(r.p("articleId")));
		if (body == null || !body.body) {
			return NOT_EXIST;
		}
		Act a = acts.get(body.root);
		if (a.author != u.id && !canManage(u)) {
			return "False";
		}
		a.title = r.p("title");
		a.abstr = r.p("place");
		body.content = r.p("content");
		return "ok";
	}

	private String applyAct(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Act a = acts.get(toInt(r.p("activity_themeId")));
		if (a == null) {
			return NOT_EXIST;
		}
		for (Apply ap : applies) {
			if (ap.user == u.id && ap.act == a.id) {
				return "FalseError";
			}
		}
		Apply ap = new Apply();
		ap.user = u.id;
		ap.act = a.id;
		ap.realName = r.p("realName");
		ap.department = r.p("department");
		ap.grade = r.p("grade");
		applies.add(ap);
		return "ok";
	}

	/**
	 * The caller's activities ("send") or those the caller replied to, newest first, a page at a
	 * time before the cursor (a createTime); or all those the caller signed up for.
	 */
	private String myActs(Req r, String which) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION_JSON;
		}
		String cursor = which.equals("send") ? r.p("lastThemeTime") : r.p("lastArticleTime");
		List<String> info = new ArrayList<String>();
		int more = 0;
		for (Act a : acts.descendingMap().values()) {
			boolean mine = which.equals("send") ? a.author == u.id
					: which.equals("reply") ? hasReply(actPosts, a.id, u.id) : applied(u.id, a.id);
			if (mine && before(a.created, cursor)) {
				if (which.equals("apply") || info.size() < PAGE) {
					info.add(act(a));
				} else {
					more++;
				}
			}
		}
		String status = info.isEmpty() ? "nodata" : more > 0 ? "OK" : "lack";
		return new Req.Json().put("status", status).raw("info", Req.Json.array(info)).toString();
	}

	// ---------------------------------------------------------------- matching

	private String fateStart(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		String today = day(System.currentTimeMillis());
		if (!today.equals(matchDate) && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 21) {
			runMatching();
		}
		if (!today.equals(matchDate)) {
			return "notReady";
		}
		List<String> info = new ArrayList<String>();
		for (Match m : matches.values()) {
			if (m.date.equals(today) && (m.a == u.id || m.b == u.id)) {
				User o = users.get(m.a == u.id ? m.b : m.a);
				info.add(new Req.Json().put("nickName", o.nickName).put("userAvatar", o.avatar).put("height", o.height)
						.put("constellation", o.constellation).put("matchingId", m.id).toString());
			}
		}
		if (info.isEmpty()) {
			return "doesNotExistMatching";
		}
		return new Req.Json().raw("UserDetailInfo", Req.Json.array(info)).toString();
	}

	private String fateLike(Req r) {
		User u = me(r);
		if (u == null) {
			return NO_SESSION;
		}
		Match m = matches.get(toInt(r.p("matchingId")));
		if (m == null || (m.a != u.id && m.b != u.id)) {
			return NOT_EXIST;
		}
		String click = r.p("click").equals("1") ? "1" : "0";
		if (m.a == u.id && m.da.length() == 0) {
			m.da = click;
		} else if (m.b == u.id && m.db.length() == 0) {
			m.db = click;
		}
		if (m.da.length() == 0 || m.db.length() == 0) {
			return "ok";
		}
		if (m.da.equals("1") && m.db.equals("1")) {
			friends.add(pair(m.a, m.b));
			return "matchingSucceed";
		}
		return "matchingFail";
	}

	/**
	 * Today's matching: each verified boy with a height and constellation, in order of id, gets
	 * the first such girl not yet matched today and not yet his friend. Users matched earlier
	 * today keep their match. Returns how many pairs it made.
	 */
	private int runMatching() {
		String today = day(System.currentTimeMillis());
		matchDate = today;
		Set<Integer> taken = new HashSet<Integer>();
		for (Match m : matches.values()) {
			if (m.date.equals(today)) {
				taken.add(m.a);
				taken.add(m.b);
			}
		}
		int made = 0;
		for (User boy : users.values()) {
			if (!boy.gender.equals("boy") || !matchable(boy) || taken.contains(boy.id)) {
				continue;
			}
			for (User girl : users.values()) {
				if (girl.gender.equals("girl") && matchable(girl) && !taken.contains(girl.id)
						&& !friends.contains(pair(boy.id, girl.id))) {
					Match m = new Match();
					m.id = next++;
					m.date = today;
					m.a = boy.id;
					m.b = girl.id;
					matches.put(m.id, m);
					taken.add(boy.id);
					taken.add(girl.id);
					made++;
					break;
				}
			}
		}
		return made;
	}

	private static boolean matchable(User u) {
		return u.isComplete.equals("True") && u.height.length() > 0 && u.constellation.length() > 0;
	}

	// ---------------------------------------------------------------- administrator

	/**
	 * What an administrator does, for which the app has no path:
	 * verify?phone=P&state=True|Returning|…  sets isComplete after the review of the verification;
	 * level?phone=P&level=L  sets a user's level (621 official activities, 703 manage, 1203 both);
	 * match  runs today's matching now;
	 * version?versionNum=V&downloadUrl=U&updateDetail=D  publishes a new version;
	 * feedback  lists the feedback received.
	 */
	private String admin(String verb, Req r) {
		User u = byPhone(r.p("phone"));
		switch (verb) {
		case "verify":
			if (u == null) {
				return NOT_EXIST;
			}
			u.isComplete = r.p("state").length() > 0 ? r.p("state") : "True";
			return "ok";
		case "level":
			if (u == null) {
				return NOT_EXIST;
			}
			u.level = r.p("level");
			return "ok";
		case "match":
			return "ok " + runMatching();
		case "version":
			versionNum = r.p("versionNum");
			downloadUrl = r.p("downloadUrl");
			updateDetail = r.p("updateDetail");
			updateTime = System.currentTimeMillis();
			return "ok";
		case "say":
			return StubServer.chat.send("admin", r.p("phone"), "admin" + next++, r.p("text"), "" + System.currentTimeMillis(), "{}")
					? "ok" : NOT_EXIST;
		case "feedback":
			StringBuilder b = new StringBuilder();
			for (String f : feedback) {
				b.append(f).append('\n');
			}
			return b.toString();
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private User me(Req r) {
		Integer id = sessions.get(r.p("sessionId"));
		return id == null ? null : users.get(id);
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private User byNick(String nick) {
		for (User u : users.values()) {
			if (u.nickName.equals(nick)) {
				return u;
			}
		}
		return null;
	}

	private static boolean canManage(User u) {
		return u.level.equals("703") || u.level.equals("1203");
	}

	private static String pair(int a, int b) {
		return Math.min(a, b) + ":" + Math.max(a, b);
	}

	private Post newPost(Map<Integer, Post> floors, int root, int parent, int author, String content) {
		Post p = new Post();
		p.id = next++;
		p.root = root;
		p.parent = parent;
		p.author = author;
		p.content = content;
		p.time = System.currentTimeMillis();
		floors.put(p.id, p);
		return p;
	}

	/** Tells the author of the floor answered, and the author of the topic or activity, of a reply. */
	private void notifyReply(Post p, Map<Integer, Post> floors, int rootAuthor, int root, String title,
			String type, String belong, User actor) {
		Post parent = floors.get(p.parent);
		int parentAuthor = parent != null && parent.root == root ? parent.author : rootAuthor;
		notice(parentAuthor, actor, type, root, title, belong);
		if (rootAuthor != parentAuthor) {
			notice(rootAuthor, actor, type, root, title, belong);
		}
	}

	private void notice(int receiver, User actor, String type, int themeId, String title, String belong) {
		if (receiver == actor.id) {
			return;
		}
		Notice n = new Notice();
		n.id = next++;
		n.receiver = receiver;
		n.actor = actor.id;
		n.actorName = actor.nickName;
		n.type = type;
		n.themeId = themeId;
		n.title = title;
		n.belong = belong;
		n.time = System.currentTimeMillis();
		notices.put(n.id, n);
	}

	/** Removes every floor of a topic or an activity, their likes and the notices about it. */
	private void removeFloors(Map<Integer, Post> floors, int root, String likeType, String replyType) {
		for (Iterator<Post> it = floors.values().iterator(); it.hasNext();) {
			Post p = it.next();
			if (p.root == root) {
				for (Iterator<String> l = likes.iterator(); l.hasNext();) {
					if (l.next().endsWith(":" + p.id)) {
						l.remove();
					}
				}
				it.remove();
			}
		}
		for (Iterator<Notice> it = notices.values().iterator(); it.hasNext();) {
			Notice n = it.next();
			if (n.themeId == root && (n.type.equals(likeType) || n.type.equals(replyType))) {
				it.remove();
			}
		}
	}

	private static boolean hasReply(Map<Integer, Post> floors, int root, int user) {
		for (Post p : floors.values()) {
			if (p.root == root && !p.body && p.author == user) {
				return true;
			}
		}
		return false;
	}

	private boolean applied(int user, int act) {
		for (Apply ap : applies) {
			if (ap.user == user && ap.act == act) {
				return true;
			}
		}
		return false;
	}

	private String post(Post p, boolean act) {
		User a = users.get(p.author);
		return new Req.Json().put(act ? "activityRootId_id" : "rootId_id", p.root).put("userIdAvatar", a.avatar)
				.put("countLike", p.likes).put("content", p.content).put("commitDate", fmt(p.time))
				.put("userId_id", a.id).put(act ? "activityId" : "articleId", p.id).put("parentId", p.parent)
				.put("nickName", a.nickName).toString();
	}

	private String topics(List<Theme> list) {
		List<String> items = new ArrayList<String>();
		for (Theme t : list) {
			int replies = 0;
			for (Post p : posts.values()) {
				if (p.root == t.id && !p.body) {
					replies++;
				}
			}
			items.add(new Req.Json().put("tagSelf", t.tagSelf).put("isImage", t.isImage).put("reply", replies)
					.put("themeId", t.id).put("title", t.title).put("nickName", users.get(t.author).nickName)
					.put("schoolIdId", t.school).put("lastUpdateTime", fmt(t.updated)).toString());
		}
		return Req.Json.array(items);
	}

	private String act(Act a) {
		// the "hot" count: replies, likes and sign-ups
		int hot = 0;
		for (Post p : actPosts.values()) {
			if (p.root == a.id) {
				hot += p.likes + (p.body ? 0 : 1);
			}
		}
		for (Apply ap : applies) {
			if (ap.act == a.id) {
				hot++;
			}
		}
		return new Req.Json().put("activityPic", a.pic).put("schoolIdId", a.school).put("title", a.title)
				.put("themeId", a.id).put("focusLevel", hot).put("startTime", a.start).put("endTime", a.end)
				.put("nickName", users.get(a.author).nickName).put("createTime", fmt(a.created))
				.put("abstract", a.abstr).put("belongClass", a.belong).toString();
	}

	/** Newest update first. */
	private static List<Theme> sorted(List<Theme> list) {
		Collections.sort(list, new Comparator<Theme>() {
			@Override
			public int compare(Theme x, Theme y) {
				return x.updated != y.updated ? Long.compare(y.updated, x.updated) : y.id - x.id;
			}
		});
		return list;
	}

	private static List<Theme> page(List<Theme> list) {
		sorted(list);
		return list.size() > PAGE ? list.subList(0, PAGE) : list;
	}

	/** OK: a page with more after it; lack: the last page; nodata: nothing. */
	private static String status(List<?> all) {
		return all.isEmpty() ? "nodata" : all.size() > PAGE ? "OK" : "lack";
	}

	private static boolean isFirst(String cursor) {
		return cursor.length() == 0 || cursor.equals("0") || cursor.equals("null");
	}

	/** True when the time comes before the paging cursor (a time as the lists send it). */
	private static boolean before(long time, String cursor) {
		return isFirst(cursor) || fmt(time).compareTo(cursor) < 0;
	}

	/**
	 * Now, but at least a second after the last stamp: the lists page on these times to the
	 * second, so no two topics or activities may share one.
	 */
	private long stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1000);
		return lastStamp;
	}

	private static String fmt(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/** "2015-03-05 9:30:00" as "2015-03-05 09:30:00"; a time that doesn't parse stays as sent. */
	private static String normalTime(String time) {
		try {
			return fmt(new SimpleDateFormat("yyyy-MM-dd H:mm:ss").parse(time).getTime());
		} catch (ParseException e) {
			return time;
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
