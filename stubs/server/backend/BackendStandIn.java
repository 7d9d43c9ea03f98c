// Stand-in for the app's backend server and its file storage, which can't be had here.
// One HTTP server on 127.0.0.1:8080 (the port the app's URLs name; stubs/hosts sends their host
// names here). It answers every API name RequestApiData posts, in RequestManager's protocol: a
// POST of JSON to /app/api/<apiName>, the session in the JSESSIONID cookie, the answer an envelope
// {errcode, errmsg, data}. Each answer is computed from the state it keeps and the request. It also
// keeps the files UploadTask PUTs to /files/<folder>/<name> and serves them back, and serves the
// pages of the news items. Cities, places and news come from the plain files beside it.
// Start: BackendStandIn.start() in-process, or main() (see the README).
package backend;

import com.app.model.Address;
import com.app.model.Aps;
import com.app.model.City;
import com.app.model.ExtNews;
import com.app.model.Image;
import com.app.model.Message;
import com.app.model.MsgBox;
import com.app.model.MsgBoxNotify;
import com.app.model.NewAddress;
import com.app.model.Topic;
import com.app.model.TopicChatDetailItem;
import com.app.model.TopicChatItem;
import com.app.model.TopicNotify;
import com.app.model.User;
import com.app.model.request.*;
import com.app.model.response.*;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendStandIn {

	public static final int PORT = 8080;
	public static final String FILE_HOST = "http://storage.example:8080/files/";
	public static final String PAGE_HOST = "http://api.example:8080/";
	static final long CODE_LIFETIME_MS = 5 * 60 * 1000L;
	/** How far a topic may be to count as near (the feed's "附近2000米"). */
	static final double NEAR_METERS = 2000;

	private static BackendStandIn running;

	private final Gson gson = new Gson();
	private final Random random = new Random();
	private HttpServer server;

	// devices and their sessions
	private final Map<String, Session> sessions = new HashMap<>();
	// users, by id and by phone; their position and last activity
	private final Map<Long, UserRec> users = new LinkedHashMap<>();
	private final Map<String, Long> userByPhone = new HashMap<>();
	private final Map<String, long[]> smsCodes = new HashMap<>(); // phone -> {code, made at}
	private final Map<Long, TopicRec> topics = new LinkedHashMap<>();
	private final List<MsgRec> messages = new ArrayList<>();
	private final Map<Long, Map<Long, BoxRec>> boxes = new HashMap<>(); // owner -> other -> box
	private final Map<Long, List<Address>> collected = new HashMap<>();
	private final List<String> reports = new ArrayList<>();
	private final List<String> feedbacks = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Integer> calls = new HashMap<>();
	private final List<City> cities;
	private final List<Address> places;
	private int latestVersionCode;
	private String latestVersionUrl;
	private String latestVersionInfo;
	private long nextId = 1;
	private long lastDate;

	static class Session {
		String id;
		long userId;
		double lat = Double.NaN, lng = Double.NaN;
		int versionCode;
		long topicNotifyTime;
		ArrayDeque<Aps> pushes = new ArrayDeque<>();
	}

	static class UserRec {
		User user;
		double lat = Double.NaN, lng = Double.NaN;
		long lastActive;
	}

	static class TopicRec {
		long id, posterId, date;
		int categoryId;
		String desc, place;
		double lat, lng;
		ArrayList<String> imageUrls = new ArrayList<>();
		ExtNews extNews;
		List<Long> praisers = new ArrayList<>();
		List<CommentRec> comments = new ArrayList<>();
	}

	static class CommentRec {
		long id, userId, date, voiceDataLen;
		int type;
		String desc, voiceData, imageUrl;
	}

	static class MsgRec {
		String id;
		long from, to, voiceDataLen, date;
		int type;
		String content, voiceData, imageUrl;
	}

	static class BoxRec {
		MsgRec last;
		int isRead;
		long time;
	}

	static class NewsData {
		long id;
		String title, source, address, page;
		double lat, lng;
		List<String> pictures = new ArrayList<>();
	}

	/** An answer with an errcode other than success. */
	static class ApiException extends Exception {
		final int errcode;

		ApiException(int errcode, String errmsg) {
			super(errmsg);
			this.errcode = errcode;
		}
	}

	public BackendStandIn() {
		cities = readData("cities.json", new TypeToken<List<City>>() {}.getType());
		places = readData("places.json", new TypeToken<List<Address>>() {}.getType());
		List<NewsData> news = readData("news.json", new TypeToken<List<NewsData>>() {}.getType());
		for (NewsData item : news) {
			TopicRec rec = new TopicRec();
			rec.id = newId();
			rec.categoryId = 2;
			rec.desc = item.title;
			rec.place = item.address;
			rec.lat = item.lat;
			rec.lng = item.lng;
			rec.date = newDate();
			rec.extNews = new ExtNews();
			rec.extNews.setTitle(item.title);
			rec.extNews.setSource(item.source);
			rec.extNews.setUrl(PAGE_HOST + item.page);
			rec.extNews.setInnerUrl(PAGE_HOST + item.page);
			for (String picture : item.pictures) {
				rec.imageUrls.add(PAGE_HOST + picture);
			}
			topics.put(rec.id, rec);
		}
	}

	/** Starts the stand-in once in this process and answers it. */
	public static synchronized BackendStandIn start() throws IOException {
		if (running == null) {
			BackendStandIn standIn = new BackendStandIn();
			standIn.listen();
			running = standIn;
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("backend stand-in on 127.0.0.1:" + PORT);
	}

	private void listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	// ---- what a test's own call (or the person running the stand-in) may do ----

	/** The code last sent to phone by SMS, or null. */
	public synchronized String lastSmsCode(String phone) {
		long[] code = smsCodes.get(phone);
		return code == null ? null : String.valueOf(code[0]);
	}

	/** Configures the newest version: callers with a lower versionCode are offered it. */
	public synchronized void setLatestVersion(int versionCode, String url, String info) {
		latestVersionCode = versionCode;
		latestVersionUrl = url;
		latestVersionInfo = info;
	}

	/** Queues a push for every device known now. */
	public synchronized void queuePush(int type, String alert, String url, long id) {
		for (Session session : sessions.values()) {
			Aps aps = new Aps();
			aps.setType(type);
			aps.setAlert(alert);
			aps.setUrl(url);
			aps.setId(id);
			session.pushes.add(aps);
		}
	}

	/** How many times apiName has been called. */
	public synchronized int calls(String apiName) {
		return calls.getOrDefault(apiName, 0);
	}

	/** The reports and feedback received, one line each. */
	public synchronized List<String> received() {
		List<String> all = new ArrayList<>(reports);
		all.addAll(feedbacks);
		return all;
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/app/api/")) {
				handleApi(exchange, path.substring("/app/api/".length()));
			} else if (path.startsWith("/files/") && "PUT".equals(exchange.getRequestMethod())) {
				String name = path.substring("/files/".length());
				int slash = name.indexOf('/');
				String stored = name.substring(0, slash + 1) + UUID.randomUUID() + "-" + name.substring(slash + 1);
				synchronized (this) {
					files.put(stored, readAll(exchange.getRequestBody()));
				}
				send(exchange, 200, "text/plain", (FILE_HOST + stored).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/")) {
				byte[] body;
				synchronized (this) {
					body = files.get(path.substring("/files/".length()));
				}
				send(exchange, body == null ? 404 : 200, "application/octet-stream", body == null ? new byte[0] : body);
			} else if (path.startsWith("/news/")) {
				InputStream page = BackendStandIn.class.getResourceAsStream(path.substring(1));
				String type = path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
				send(exchange, page == null ? 404 : 200, type, page == null ? new byte[0] : readAll(page));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handleApi(HttpExchange exchange, String apiName) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String sessionId = null;
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && "JSESSIONID".equals(pair[0])) {
					sessionId = pair[1];
				}
			}
		}
		JsonObject envelope = new JsonObject();
		synchronized (this) {
			calls.merge(apiName, 1, Integer::sum);
			Session session = sessions.get(sessionId);
			if (session == null) {
				session = new Session();
				session.id = UUID.randomUUID().toString().replace("-", "");
				session.topicNotifyTime = System.currentTimeMillis();
				sessions.put(session.id, session);
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
			}
			String platform = exchange.getRequestHeaders().getFirst("platformInfo");
			if (platform != null) {
				JsonObject info = JsonParser.parseString(platform).getAsJsonObject();
				if (info.has("versionCode")) {
					session.versionCode = info.get("versionCode").getAsInt();
				}
			}
			if (session.userId != 0) {
				users.get(session.userId).lastActive = System.currentTimeMillis();
			}
			try {
				Object data = answer(apiName, body, session);
				envelope.addProperty("errcode", 200);
				envelope.addProperty("errmsg", "");
				envelope.add("data", gson.toJsonTree(data));
			} catch (ApiException e) {
				envelope.addProperty("errcode", e.errcode);
				envelope.addProperty("errmsg", e.getMessage());
			}
		}
		send(exchange, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private <T> T readData(String name, Type type) {
		try (InputStreamReader in = new InputStreamReader(BackendStandIn.class.getResourceAsStream(name),
				StandardCharsets.UTF_8)) {
			return gson.fromJson(in, type);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the API ----

	private <T> T request(String body, Class<T> clazz) {
		return gson.fromJson(body, clazz);
	}

	private UserRec loggedIn(Session session) throws ApiException {
		if (session.userId == 0) {
			throw new ApiException(201, "请先登录");
		}
		return users.get(session.userId);
	}

	private Object answer(String apiName, String body, Session session) throws ApiException {
		switch (apiName) {
		case "registerDevice": {
			RegisterDeviceResponse response = new RegisterDeviceResponse();
			response.setMsgBoxListSecondInterval(20);
			response.setMsgListSecondInterval(10);
			response.setPushLoopInterval(60);
			response.setTopicListTip("下拉看看附近的新话题");
			response.setTopicListOnPull("松开刷新附近");
			response.setTopicListOnRefresh("正在寻找附近的话题...");
			response.setUser(session.userId == 0 ? null : userView(session.userId, session));
			return response;
		}
		case "sendSmsVerify": {
			String phone = request(body, SendSmsVerifyRequest.class).getPhone();
			if (phone == null || !phone.matches("\\d{5,15}")) {
				throw new ApiException(1, "请输入正确的手机号");
			}
			long code = 1000 + random.nextInt(9000);
			smsCodes.put(phone, new long[] { code, System.currentTimeMillis() });
			System.out.println("SMS to " + phone + ": 验证码 " + code);
			SendSmsVerifyResponse response = new SendSmsVerifyResponse();
			response.setState(1);
			return response;
		}
		case "userLogin": {
			UserLoginRequest request = request(body, UserLoginRequest.class);
			long[] code = smsCodes.get(request.getPhone());
			if (code == null || !String.valueOf(code[0]).equals(request.getVerifyCode())) {
				throw new ApiException(1, "验证码错误");
			}
			if (System.currentTimeMillis() - code[1] > CODE_LIFETIME_MS) {
				throw new ApiException(1, "验证码已过期，请重新获取");
			}
			smsCodes.remove(request.getPhone());
			Long id = userByPhone.get(request.getPhone());
			if (id == null) {
				UserRec rec = new UserRec();
				rec.user = new User();
				rec.user.setId(id = newId());
				rec.user.setPhone(request.getPhone());
				rec.user.setName("用户" + request.getPhone().substring(request.getPhone().length() - 4));
				users.put(id, rec);
				userByPhone.put(request.getPhone(), id);
			}
			session.userId = id;
			users.get(id).lastActive = System.currentTimeMillis();
			moveUser(session);
			UserLoginResponse response = new UserLoginResponse();
			response.setUser(userView(id, session));
			return response;
		}
		case "addressAnalysis": {
			AddressAnalysisRequest request = request(body, AddressAnalysisRequest.class);
			locate(session, request.getLat(), request.getLng());
			return nearestPlace(request.getLat(), request.getLng());
		}
		case "addressSearch": {
			AddressSearchRequest request = request(body, AddressSearchRequest.class);
			AddressSearchResponse response = new AddressSearchResponse();
			response.setListAddress(new ArrayList<>());
			String key = request.getKeyword() == null ? "" : request.getKeyword();
			for (Address place : places) {
				boolean inCity = request.getCity() == null || request.getCity().isEmpty()
						|| request.getCity().equals(place.getCity());
				if (inCity && (place.getCommunity().contains(key) || place.getAddres().contains(key))) {
					response.getListAddress().add(copyPlace(place, session));
				}
			}
			return response;
		}
		case "getCityList": {
			GetCityListResponse response = new GetCityListResponse();
			response.setListCity(new ArrayList<>(cities));
			return response;
		}
		case "nearTopicList": {
			NearTopicListRequest request = request(body, NearTopicListRequest.class);
			locate(session, request.getLat(), request.getLng());
			List<TopicRec> near = topicsByDistance(1, request.getLat(), request.getLng());
			near.removeIf(rec -> distance(request.getLat(), request.getLng(), rec.lat, rec.lng) > NEAR_METERS);
			NearTopicListResponse response = new NearTopicListResponse();
			response.setPageNum(request.getPageNum());
			response.setListTopic(topicViews(page(near, request.getPageNum(), request.getPageSize()), session));
			List<UserRec> nearUsers = usersByDistance(request.getLat(), request.getLng());
			response.setNearUserNum(nearUsers.size());
			response.setListNearUser(userViews(page(nearUsers, 1, 8), request.getLat(), request.getLng()));
			response.setListNearNews(topicViews(page(topicsByDistance(2, request.getLat(), request.getLng()), 1, 3), session));
			// the feed's rows in all: the topics, and the news shown ahead of them on the first page
			response.setTotal(near.size() + response.getListNearNews().size());
			return response;
		}
		case "nearNewsList": {
			NearNewsRequest request = request(body, NearNewsRequest.class);
			locate(session, request.getLat(), request.getLng());
			List<TopicRec> news = topicsByDistance(2, request.getLat(), request.getLng());
			NearNewsResponse response = new NearNewsResponse();
			response.setTotal(news.size());
			response.setListNearNews(topicViews(page(news, request.getPageNum(), request.getPageSize()), session));
			return response;
		}
		case "nearUserList": {
			NearUserRequest request = request(body, NearUserRequest.class);
			locate(session, request.getLat(), request.getLng());
			List<UserRec> near = usersByDistance(request.getLat(), request.getLng());
			NearUserResponse response = new NearUserResponse();
			response.setTotal(near.size());
			response.setListUser(userViews(page(near, request.getPageNum(), request.getPageSize()), request.getLat(), request.getLng()));
			return response;
		}
		case "getUserInfo": {
			long userId = request(body, GetUserInfoRequest.class).getUserId();
			if (!users.containsKey(userId)) {
				throw new ApiException(1, "用户不存在");
			}
			List<TopicRec> theirs = new ArrayList<>();
			for (TopicRec rec : topics.values()) {
				if (rec.posterId == userId) {
					theirs.add(0, rec);
				}
			}
			GetUserInfoResponse response = new GetUserInfoResponse();
			response.setUser(userView(userId, session));
			response.setListTopic(topicViews(page(theirs, 1, 10), session));
			return response;
		}
		case "getTopicChat": {
			GetTopicChatRequest request = request(body, GetTopicChatRequest.class);
			TopicRec rec = topic(request.getTopicId());
			GetTopicChatResponse response = new GetTopicChatResponse();
			response.setTopic(topicView(rec, session));
			response.setListTopicChatItem(new ArrayList<>());
			for (CommentRec comment : page(rec.comments, request.getPageNum(), request.getPageSize())) {
				response.getListTopicChatItem().add(commentView(comment, session));
			}
			return response;
		}
		case "commentTopicChatItem": {
			UserRec me = loggedIn(session);
			CommentTopicChatItemRequest request = request(body, CommentTopicChatItemRequest.class);
			TopicRec rec = topic(request.getTopicId());
			CommentRec comment = new CommentRec();
			comment.id = newId();
			comment.userId = me.user.getId();
			comment.date = newDate();
			comment.type = request.getType();
			comment.desc = request.getDesc();
			comment.voiceDataLen = request.getVoiceDataLen();
			comment.voiceData = request.getVoiceData();
			comment.imageUrl = request.getImageUrl();
			rec.comments.add(comment);
			CommentTopicChatItemResponse response = new CommentTopicChatItemResponse();
			response.setState(1);
			response.setTopicChatItem(commentView(comment, session));
			return response;
		}
		case "collectTopic": {
			UserRec me = loggedIn(session);
			CollectTopicRequest request = request(body, CollectTopicRequest.class);
			TopicRec rec = topic(request.getTopicId());
			rec.praisers.remove(me.user.getId());
			if (request.getActionId() == 1) {
				rec.praisers.add(me.user.getId());
			}
			CollectTopicResponse response = new CollectTopicResponse();
			response.setState(1);
			return response;
		}
		case "deleteTopic": {
			UserRec me = loggedIn(session);
			TopicRec rec = topics.get(request(body, DeleteTopicRequest.class).getTopicId());
			boolean own = rec != null && rec.posterId == me.user.getId();
			if (own) {
				topics.remove(rec.id);
			}
			DeleteTopicResponse response = new DeleteTopicResponse();
			response.setState(own ? 1 : 0);
			return response;
		}
		case "deleteComment": {
			UserRec me = loggedIn(session);
			long commentId = request(body, DeleteCommentRequest.class).getCommentId();
			boolean own = false;
			for (TopicRec rec : topics.values()) {
				for (CommentRec comment : new ArrayList<>(rec.comments)) {
					if (comment.id == commentId && comment.userId == me.user.getId()) {
						own = rec.comments.remove(comment);
					}
				}
			}
			DeleteCommentResponse response = new DeleteCommentResponse();
			response.setState(own ? 1 : 0);
			return response;
		}
		case "releaseTopic": {
			UserRec me = loggedIn(session);
			ReleaseTopicRequest request = request(body, ReleaseTopicRequest.class);
			TopicRec rec = new TopicRec();
			rec.id = newId();
			rec.posterId = me.user.getId();
			rec.categoryId = 1;
			rec.date = newDate();
			rec.desc = request.getDesc();
			if (request.getImageUrls() != null) {
				rec.imageUrls.addAll(request.getImageUrls());
			}
			NewAddress place = request.getAddress();
			if (place != null && (place.getLat() != 0 || place.getLng() != 0)) {
				rec.lat = place.getLat();
				rec.lng = place.getLng();
				rec.place = place.getCommunity();
			} else if (!Double.isNaN(session.lat)) {
				rec.lat = session.lat;
				rec.lng = session.lng;
				rec.place = nearestPlace(session.lat, session.lng).getCommunity();
			} else {
				throw new ApiException(1, "无法确定话题的位置");
			}
			topics.put(rec.id, rec);
			ReleaseTopicResponse response = new ReleaseTopicResponse();
			response.setState(1);
			return response;
		}
		case "getMsgList": {
			UserRec me = loggedIn(session);
			GetMsgListRequest request = request(body, GetMsgListRequest.class);
			long since = time(request.getLastTime());
			GetMsgListResponse response = new GetMsgListResponse();
			response.setListMsg(messagesBetween(me.user.getId(), request.getUid(), since));
			response.setLastTime(String.valueOf(Math.max(since, lastMessageDate(me.user.getId(), request.getUid()))));
			response.setUser(users.containsKey(request.getUid()) ? userView(request.getUid(), session) : null);
			BoxRec box = boxesOf(me.user.getId()).get(request.getUid());
			if (box != null) {
				box.isRead = 1;
			}
			return response;
		}
		case "sendMsg": {
			UserRec me = loggedIn(session);
			SendMsgRequest request = request(body, SendMsgRequest.class);
			SendMsgResponse response = new SendMsgResponse();
			long since = time(request.getLastTime());
			if (request.getUid() == me.user.getId() || !users.containsKey(request.getUid())) {
				response.setMsg(request.getUid() == me.user.getId() ? "不能给自己发私信" : "用户不存在");
				response.setLastTime(request.getLastTime());
				return response;
			}
			MsgRec msg = new MsgRec();
			msg.id = "s" + newId();
			msg.from = me.user.getId();
			msg.to = request.getUid();
			msg.date = newDate();
			msg.type = request.getType();
			msg.content = request.getContent();
			msg.voiceDataLen = request.getVoiceDataLen();
			msg.voiceData = request.getVoiceData();
			msg.imageUrl = request.getImageUrl();
			messages.add(msg);
			putBox(msg.from, msg.to, msg, 1);
			putBox(msg.to, msg.from, msg, 0);
			response.setIsSucceed(1);
			response.setListMsg(messagesBetween(msg.from, msg.to, since));
			response.setLastTime(String.valueOf(msg.date));
			return response;
		}
		case "getMsgBoxList": {
			// the poll asks with or without a user (AlarmReceiver): a visitor has no boxes
			long me = session.userId;
			GetMsgBoxListRequest request = request(body, GetMsgBoxListRequest.class);
			long since = time(request.getLastTime());
			List<Map.Entry<Long, BoxRec>> changed = new ArrayList<>();
			long last = since;
			for (Map.Entry<Long, BoxRec> entry : boxesOf(me).entrySet()) {
				last = Math.max(last, entry.getValue().time);
				if (entry.getValue().time > since) {
					changed.add(entry);
				}
			}
			changed.sort(Comparator.comparingLong((Map.Entry<Long, BoxRec> e) -> e.getValue().time).reversed());
			GetMsgBoxListResponse response = new GetMsgBoxListResponse();
			response.setListMsgBox(new ArrayList<>());
			for (Map.Entry<Long, BoxRec> entry : page(changed, request.getPageNum(), request.getPageSize())) {
				MsgBox box = new MsgBox();
				box.setUid(String.valueOf(entry.getKey()));
				box.setUser(userView(entry.getKey(), session));
				box.setMessage(messageView(entry.getValue().last, me, session));
				box.setIsRead(entry.getValue().isRead);
				box.setTime(String.valueOf(entry.getValue().time));
				response.getListMsgBox().add(box);
			}
			response.setLastTime(String.valueOf(last));
			return response;
		}
		case "deleteMsgBox": {
			UserRec me = loggedIn(session);
			String uid = request(body, DeleteMsgBoxRequest.class).getUid();
			DeleteMsgBoxResponse response = new DeleteMsgBoxResponse();
			response.setState(boxesOf(me.user.getId()).remove(time(uid)) != null ? 1 : 0);
			return response;
		}
		case "checkNotify": {
			CheckNotifyRequest request = request(body, CheckNotifyRequest.class);
			CheckNotifyResponse response = new CheckNotifyResponse();
			long now = System.currentTimeMillis();
			TopicNotify topicNotify = new TopicNotify();
			MsgBoxNotify boxNotify = new MsgBoxNotify();
			if (session.userId != 0) {
				int comments = 0;
				for (TopicRec rec : topics.values()) {
					for (CommentRec comment : rec.posterId == session.userId ? rec.comments : new ArrayList<CommentRec>()) {
						if (comment.userId != session.userId && comment.date > session.topicNotifyTime) {
							comments++;
						}
					}
				}
				topicNotify.setNewNum(comments);
				long since = time(request.getMsgBoxLastTime());
				int newBoxes = 0;
				for (BoxRec box : boxesOf(session.userId).values()) {
					newBoxes += box.isRead == 0 && box.time > since ? 1 : 0;
				}
				boxNotify.setNewNum(newBoxes);
			}
			session.topicNotifyTime = now;
			topicNotify.setLastTime(String.valueOf(now));
			boxNotify.setLastTime(String.valueOf(now));
			response.setTopicNotify(topicNotify);
			response.setMsgBoxNotify(boxNotify);
			response.setAps(session.pushes.poll());
			return response;
		}
		case "setImage": {
			UserRec me = loggedIn(session);
			Image image = image(request(body, SetImageRequest.class).getImageUrl());
			me.user.setIcon(image);
			SetImageResponse response = new SetImageResponse();
			response.setState(1);
			response.setImage(image);
			return response;
		}
		case "setNickname": {
			UserRec me = loggedIn(session);
			String nickName = request(body, SetNicknameRequest.class).getNickName();
			boolean valid = nickName != null && !nickName.trim().isEmpty();
			if (valid) {
				me.user.setNickName(nickName);
				me.user.setName(nickName);
			}
			SetNicknameResponse response = new SetNicknameResponse();
			response.setState(valid ? 1 : 0);
			return response;
		}
		case "setSign": {
			UserRec me = loggedIn(session);
			me.user.setSign(request(body, SetSignRequest.class).getSign());
			SetSignResponse response = new SetSignResponse();
			response.setState(1);
			return response;
		}
		case "feedback": {
			FeedbackRequest request = request(body, FeedbackRequest.class);
			feedbacks.add("feedback from " + session.userId + " (fid " + request.getFid() + "): " + request.getContent());
			FeedbackResponse response = new FeedbackResponse();
			response.setState(1);
			return response;
		}
		case "userReport": {
			UserReportRequest request = request(body, UserReportRequest.class);
			reports.add("report from " + session.userId + ": type " + request.getType() + " id " + request.getReportId()
					+ " reason " + request.getReason());
			UserReportResponse response = new UserReportResponse();
			response.setState(1);
			return response;
		}
		case "checkUpdate": {
			CheckUpdateResponse response = new CheckUpdateResponse();
			if (latestVersionCode > session.versionCode) {
				response.setUpdateModel(1);
				response.setUpdateUrl(latestVersionUrl);
				response.setUpdateInfo(Base64.getEncoder().encodeToString(
						String.valueOf(latestVersionInfo).getBytes(StandardCharsets.UTF_8)));
			}
			return response;
		}
		case "getMyAddressList": {
			UserRec me = loggedIn(session);
			GetMyAddressListResponse response = new GetMyAddressListResponse();
			response.setListAddress(new ArrayList<>(collectedOf(me.user.getId())));
			return response;
		}
		case "addressCollect":
		case "addressDelete": {
			UserRec me = loggedIn(session);
			NewAddress place = request(body, AddressCollectRequest.class).getAddress();
			List<Address> mine = collectedOf(me.user.getId());
			mine.removeIf(a -> samePlace(a, place.getCity(), place.getCommunity()));
			if ("addressCollect".equals(apiName)) {
				Address address = new Address();
				address.setCity(place.getCity());
				address.setCommunity(place.getCommunity());
				address.setAddress(place.getAddress());
				address.setLat(place.getLat());
				address.setLng(place.getLng());
				address.setIsCollected(1);
				mine.add(address);
				AddressCollectResponse response = new AddressCollectResponse();
				response.setState(1);
				return response;
			}
			AddressDeleteResponse response = new AddressDeleteResponse();
			response.setState(1);
			return response;
		}
		default:
			throw new ApiException(404, "未知接口 " + apiName);
		}
	}

	// ---- state helpers ----

	private long newId() {
		return nextId++;
	}

	/** Now in epoch ms, later than every date given before. */
	private long newDate() {
		lastDate = Math.max(lastDate + 1, System.currentTimeMillis());
		return lastDate;
	}

	private static long time(String text) {
		try {
			return Long.parseLong(text);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static <T> List<T> page(List<T> list, int pageNum, int pageSize) {
		int from = Math.max(0, (pageNum - 1) * pageSize);
		return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
	}

	/** Metres between two positions. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private void locate(Session session, double lat, double lng) {
		if (lat != 0 || lng != 0) {
			session.lat = lat;
			session.lng = lng;
			moveUser(session);
		}
	}

	private void moveUser(Session session) {
		if (session.userId != 0 && !Double.isNaN(session.lat)) {
			users.get(session.userId).lat = session.lat;
			users.get(session.userId).lng = session.lng;
		}
	}

	private Address nearestPlace(double lat, double lng) {
		Address best = places.get(0);
		for (Address place : places) {
			if (distance(lat, lng, place.getLat(), place.getLng()) < distance(lat, lng, best.getLat(), best.getLng())) {
				best = place;
			}
		}
		return copyPlace(best, null);
	}

	private Address copyPlace(Address place, Session session) {
		Address copy = gson.fromJson(gson.toJson(place), Address.class);
		if (session != null && session.userId != 0) {
			for (Address mine : collectedOf(session.userId)) {
				copy.setIsCollected(samePlace(mine, place.getCity(), place.getCommunity()) ? 1 : copy.getIsCollected());
			}
		}
		return copy;
	}

	/** Whether a collected place is the place of that city and community. */
	private static boolean samePlace(Address a, String city, String community) {
		return (a.getCity() + "/" + a.getCommunity()).equals(city + "/" + community);
	}

	private List<Address> collectedOf(long userId) {
		return collected.computeIfAbsent(userId, k -> new ArrayList<>());
	}

	private Map<Long, BoxRec> boxesOf(long userId) {
		return boxes.computeIfAbsent(userId, k -> new HashMap<>());
	}

	private void putBox(long owner, long other, MsgRec msg, int isRead) {
		BoxRec box = new BoxRec();
		box.last = msg;
		box.isRead = isRead;
		box.time = msg.date;
		boxesOf(owner).put(other, box);
	}

	private TopicRec topic(long id) throws ApiException {
		TopicRec rec = topics.get(id);
		if (rec == null) {
			throw new ApiException(1, "话题不存在或已删除");
		}
		return rec;
	}

	private List<TopicRec> topicsByDistance(int categoryId, double lat, double lng) {
		List<TopicRec> list = new ArrayList<>();
		for (TopicRec rec : topics.values()) {
			if (rec.categoryId == categoryId) {
				list.add(rec);
			}
		}
		list.sort(Comparator.comparingDouble(rec -> distance(lat, lng, rec.lat, rec.lng)));
		return list;
	}

	private List<UserRec> usersByDistance(double lat, double lng) {
		List<UserRec> list = new ArrayList<>();
		for (UserRec rec : users.values()) {
			if (!Double.isNaN(rec.lat)) {
				list.add(rec);
			}
		}
		list.sort(Comparator.comparingDouble(rec -> distance(lat, lng, rec.lat, rec.lng)));
		return list;
	}

	private long lastMessageDate(long a, long b) {
		long last = 0;
		for (MsgRec msg : messages) {
			if ((msg.from == a && msg.to == b) || (msg.from == b && msg.to == a)) {
				last = Math.max(last, msg.date);
			}
		}
		return last;
	}

	private ArrayList<Message> messagesBetween(long me, long other, long since) {
		ArrayList<Message> list = new ArrayList<>();
		for (MsgRec msg : messages) {
			if (msg.date > since && ((msg.from == me && msg.to == other) || (msg.from == other && msg.to == me))) {
				list.add(messageView(msg, me, null));
			}
		}
		return list;
	}

	// ---- views: the app's model objects as the caller sees them ----

	/** A stored picture: the same URL serves the thumbnail and the full size. */
	private static Image image(String url) {
		Image image = new Image();
		image.setImageUrl(url);
		image.setThumbnailUrl(url);
		return image;
	}

	private User userView(long userId, Session viewer) {
		UserRec rec = users.get(userId);
		User user = gson.fromJson(gson.toJson(rec.user), User.class);
		user.setLastActive(rec.lastActive);
		if (viewer == null || viewer.userId != userId) {
			user.setPhone(null);
		}
		boolean known = viewer != null && !Double.isNaN(viewer.lat) && !Double.isNaN(rec.lat);
		user.setDistance(known ? String.valueOf(Math.round(distance(viewer.lat, viewer.lng, rec.lat, rec.lng))) : "0");
		return user;
	}

	private ArrayList<User> userViews(List<UserRec> recs, double lat, double lng) {
		ArrayList<User> list = new ArrayList<>();
		for (UserRec rec : recs) {
			User user = userView(rec.user.getId(), null);
			user.setDistance(String.valueOf(Math.round(distance(lat, lng, rec.lat, rec.lng))));
			list.add(user);
		}
		return list;
	}

	private Topic topicView(TopicRec rec, Session viewer) {
		Topic topic = new Topic();
		topic.setId(rec.id);
		topic.setCategoryId(rec.categoryId);
		topic.setDesc(rec.desc);
		topic.setDate(rec.date);
		topic.setAddress(rec.place);
		topic.setExtNews(rec.extNews);
		topic.setListImage(new ArrayList<>());
		for (String url : rec.imageUrls) {
			topic.getListImage().add(image(url));
		}
		topic.setCollectNum(rec.praisers.size());
		topic.setIsCollect(rec.praisers.contains(viewer.userId) ? 1 : 0);
		topic.setPersonalLetterNum(rec.comments.size());
		topic.setIsSelfRelease(rec.posterId != 0 && rec.posterId == viewer.userId ? 1 : 0);
		topic.setUser(rec.posterId == 0 ? null : userView(rec.posterId, viewer));
		return topic;
	}

	private ArrayList<Topic> topicViews(List<TopicRec> recs, Session viewer) {
		ArrayList<Topic> list = new ArrayList<>();
		for (TopicRec rec : recs) {
			list.add(topicView(rec, viewer));
		}
		return list;
	}

	private TopicChatItem commentView(CommentRec comment, Session viewer) {
		TopicChatDetailItem detail = new TopicChatDetailItem();
		detail.setType(comment.type);
		detail.setDesc(comment.desc);
		detail.setDate(comment.date);
		detail.setVoiceData(comment.voiceData);
		detail.setVoiceDataLen(comment.voiceDataLen);
		if (comment.imageUrl != null && !comment.imageUrl.isEmpty()) {
			detail.setImage(image(comment.imageUrl));
		}
		TopicChatItem item = new TopicChatItem();
		item.setId(comment.id);
		item.setUser(userView(comment.userId, viewer));
		item.setTopicChatDetailItem(detail);
		item.setIsSelfRelease(comment.userId == viewer.userId ? 1 : 0);
		return item;
	}

	/** A message as one of its two users sees it: uid the other user, folder 2 mine, 1 theirs. */
	private Message messageView(MsgRec msg, long me, Session viewer) {
		Message message = new Message();
		message.setId(msg.id);
		long other = msg.from == me ? msg.to : msg.from;
		message.setUid(other);
		message.setFolder(msg.from == me ? 2 : 1);
		message.setType(msg.type);
		message.setContent(msg.content);
		message.setVoiceDataLen(msg.voiceDataLen);
		message.setVoiceData(msg.voiceData);
		message.setDate(String.valueOf(msg.date));
		if (msg.imageUrl != null && !msg.imageUrl.isEmpty()) {
			message.setImage(image(msg.imageUrl));
		}
		message.setUser(userView(msg.from, viewer));
		return message;
	}
}
