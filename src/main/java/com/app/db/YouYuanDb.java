/*
 * Keeps one user's chat data in a SQLite database through FinalDb: inbox entries (MsgBox), single
 * chat messages (Message) and key/value settings (DBCfg). A shared instance names the database
 * file after the package name plus the user's phone, and places it on external storage when
 * configured or when internal memory is full. Nested objects such as the user, message and image
 * are turned into JSON strings before saving and parsed back after queries. Many methods do their
 * work on an AsyncTask or a plain Thread and report through ISaveOkListener or IGetDBCallBack. All
 * of them go through the static db field; clearDbInstance drops the singleton, so the next
 * getInstance builds a new one and recomputes the file name.
 */
package com.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.constants.ConfigConstants;
import com.app.model.Image;
import com.app.model.Message;
import com.app.model.MsgBox;
import com.app.model.User;
import com.app.model.db.DBCfg;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.db.FinalDb;
import com.app.util.db.sqlite.DbModel;
import com.app.util.db.table.TableInfo;
import com.app.util.file.FileConstants;
import com.app.util.string.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class YouYuanDb {

	/**
	 * Shared by every instance and reassigned by every constructor call, so constructing a
	 * YouYuanDb directly also switches the database that the singleton uses.
	 */
	private static FinalDb db;

	private String dbName = "";

	private static YouYuanDb instance;

	/**
	 * Handed to FinalDb together with dbUpdateListener. That listener's onUpgrade drops every
	 * table, so raising this value discards stored data instead of migrating it.
	 */
	private int version = 1;

	private static final String KEY_INIT_MSGBOX = "isInitMsgBox";

	/**
	 * Used as a prefix joined with a member id, e.g. member 42 gives the DBCfg key "lastMsgId_42".
	 */
	private static final String KEY_LAST_MSGID = "lastMsgId_";

	public YouYuanDb(Context context) {
		// The phone from preferences is only a first guess; the current user's phone below
		// replaces it when BaseApplication and a user are both available.
		dbName = createDbName(context,
				BasePreferences.getInstance().getUserPhone() + "");
		if (LogUtils.DEBUG) {
			LogUtils.v("数据库名称BasePreferences phone：  " + dbName);
		}
		final BaseApplication baseApplication = BaseApplication.getInstance();
		if (baseApplication != null) {

			final User currentUser = baseApplication.getCurrentUser();
			if (currentUser != null) {
				String phone = currentUser.getPhone();
				dbName = createDbName(context, phone);
				if (LogUtils.DEBUG) {
					LogUtils.v("数据库名称BaseApplication phone： " + dbName);
				}
			}
		}

		if (StringUtils.isEmpty(dbName)) {
			dbName = ConfigConstants.umsAppName;
		}
		// External storage is chosen either when the config flag is set or when internal memory is
		// reported full; the SQL log flag is forced on for that path.
		if (ConfigConstants.IS_DB_TO_SDCARD
				|| Tools.isInternalMemoryFull(context, false)) {
			db = FinalDb.create(
					context,
					Environment.getExternalStorageDirectory().getPath()
							+ FileConstants.RESOURCE_DIRECTORY, dbName + ".db",
					true, version, dbUpdateListener);
		} else {
			db = FinalDb.create(context, dbName + ".db", LogUtils.DEBUG,
					version, dbUpdateListener);
		}
		if (LogUtils.DEBUG) {
			LogUtils.d("isInternalMemoryFull YouYuanDb db path " + db.getPath());
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The context is used
	 * only on that first call, and later arguments are ignored.
	 */
	public synchronized static YouYuanDb getInstance(Context context) {
		if (instance == null) {
			instance = new YouYuanDb(context);
		}
		return instance;
	}

	public synchronized static YouYuanDb getInstance() {
		if (instance == null) {
			instance = new YouYuanDb(BaseApplication.getInstance());
		}
		return instance;
	}

	/**
	 * Calls getInstance first so that instance is set before clearDaoMap reads its dbName. Any
	 * exception is printed and swallowed, which can leave the old singleton in place.
	 */
	public static void clearDbInstance() {
		try {
			YouYuanDb yydDb = YouYuanDb.getInstance();
			db.clearDaoMap(instance.dbName);
			yydDb.dbName = null;
			instance = null;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Plain concatenation with no separator, e.g. package "com.example" and uid "123" give
	 * "com.example123", which becomes "com.example123.db".
	 */
	private String createDbName(Context context, String uid) {
		return context.getPackageName() + uid;
	}

	private FinalDb.DbUpdateListener dbUpdateListener = new FinalDb.DbUpdateListener() {

		// Drops every table with no migration, so all messages, inbox entries and settings are
		// lost when the version changes.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Cursor cursor = null;
			if (LogUtils.DEBUG) {
				LogUtils.e("onUpgrade oldVersion " + oldVersion + ", newVersion "
						+ newVersion);
			}
			try {
				// 获得数据库中所有的表名
				if (db != null) {
					// sqlite_sequence is excluded because SQLite maintains it itself and it cannot
					// be dropped like a user table.
					cursor = db.rawQuery(
							"SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'",
							null);
				}
				if (cursor != null) {
					while (cursor.moveToNext()) {
						if (db != null) {
							db.execSQL("DROP TABLE " + cursor.getString(0));
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	/**
	 * Read from preferences, not from the BaseApplication user that the constructor prefers for
	 * the file name.
	 */
	public long getCurrentUserId() {
		return BasePreferences.getInstance().getUserId();
	}

	public void saveMessageBoxAsync(final List<MsgBox> listMessageBox) {
		saveMessageBoxAsync(listMessageBox, null);
	}

	public void saveMessageBoxAsync(final List<MsgBox> listMessageBox,
			final ISaveOkListener listener) {
		// The save runs off the main thread, and the listener, if any, is called from
		// onPostExecute on the main thread.
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Void doInBackground(Void... params) {
				saveMessageBox(listMessageBox);
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (listener != null) {
					listener.onSaveOk();
				}
			}
		}.execute();
	}

	/**
	 * 保存消息盒子列表
	 * 
	 * @param listMessageBox
	 */
	public void saveMessageBox(List<MsgBox> listMessageBox) {
		// The list must not be null; null entries are skipped.
		for (MsgBox messageBox : listMessageBox) {
			if (messageBox != null) {
				saveMessageBox(messageBox);
			}
		}
		// The init flag is set only after a non-empty list and only once. The write happens on
		// another thread through saveConfig, so an immediate isInitMsgBox call can still see
		// false.
		if (listMessageBox.size() > 0 && !isInitMsgBox()) {
			setInitMsgBox(true);
		}
	}

	/**
	 * 保存消息列表中的一个
	 * 
	 * @param messageBox
	 */
	private void saveMessageBox(MsgBox messageBox) {
		// Entries without a user are skipped entirely. The user's id is the key passed to
		// saveOrUpdate, so each peer has at most one inbox row and a newer save replaces it.
		User user = messageBox.getUser();
		if (user != null) {
			long uid = user.getId();
			try {
				Gson gson = new Gson();
				String jsonStr = gson.toJson(user, new TypeToken<Object>() {
				}.getType());
				messageBox.setUserJson(jsonStr);
			} catch (Exception e) {

				// A JSON failure is only printed, and the entry is still saved with whatever
				// userJson it already had.
				e.printStackTrace();
			}
			Message message = messageBox.getMessage();
			if (message != null) {
				try {
					Gson gson = new Gson();
					String messageJson = gson.toJson(message,
							new TypeToken<Object>() {
							}.getType());
					messageBox.setMessageJson(messageJson);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			db.saveOrUpdate(messageBox, String.valueOf(uid), MsgBox.class);
		}
	}

	/**
	 * 更新收件箱最新消息数据库
	 * 
	 * @param memberId
	 * @param message
	 */
	public void updateMsgBox(long memberId, Message message) {
		// Looked up by memberId, which matches the user-id key that saveMessageBox saves under.
		MsgBox msgBox = db.findById(memberId, MsgBox.class);
		if (LogUtils.DEBUG) {
			LogUtils.e("更新数据库MsgBox状态 " + (message != null ? message.getContent() : null) + ", memberId "
					+ memberId);
		}
		// Retries once after blocking the calling thread for 2 s. This gives an entry still being
		// written by a background save, such as saveMessage, time to appear; after that the update
		// is dropped.
		if (msgBox == null) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			msgBox = db.findById(memberId, MsgBox.class);
		}
		if (msgBox != null && message != null) {
			try {
				Gson gson = new Gson();
				String messageJson = gson.toJson(message,
						new TypeToken<Object>() {
						}.getType());
				// Only messageJson is replaced; time and isRead keep their stored values.
				msgBox.setMessageJson(messageJson);
				db.update(msgBox);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * 删除收件箱某一个用户的消息
	 * 
	 * @param uid
	 * @param listener
	 */
	public void deleteMsgBox(final String uid, final ISaveOkListener listener) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// 转义单引号，防止拼接的条件被篡改
					db.deleteByWhere(MsgBox.class, "uid='"
							+ String.valueOf(uid).replace("'", "''") + "'");
				} catch (Exception e) {

					LogUtils.e(e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onSaveOk();
				}
			}

		}.execute();

	}

	public void clearLoaclMessage() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Removes rows flagged isLocationText=1, the same rows that getUserMsgList and
					// getAllMsgCount leave out.
					db.deleteByWhere(Message.class, "isLocationText=1");
				} catch (Exception e) {

					LogUtils.e(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}

		}.execute();
	}

	/**
	 * 保存解析出来的用户聊天消息
	 * 
	 * @param message
	 * @param user
	 */
	public void saveMessage(final Message message, final User user) {
		saveMessage(message, user, null);
	}

	/**
	 * 保存解析出来的用户聊天消息
	 * 
	 * @param msg
	 * @param user
	 * @param listener
	 */
	public void saveMessage(final Message msg, final User user,
			final ISaveOkListener listener) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A null message stores nothing, but the listener is still called.
				if (msg != null) {
					Message message = msg;
					try {
						// Cloning keeps the changes below (imageJson, userJson, sendType) off the
						// caller's object. If clone throws or returns null, the original is used
						// and is changed in place.
						message = msg.clone();
					} catch (Exception e) {
						message = msg;
					}
					if (message == null) {
						message = msg;
					}
					final Image image = message.getImage();
					if (image != null) {
						try {
							Gson gson = new Gson();
							final String imageJson = gson.toJson(image,
									new TypeToken<Object>() {
									}.getType());
							message.setImageJson(imageJson);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// This is the user embedded in the message, which is distinct from the user
					// parameter that names the inbox peer.
					final User userCopy = message.getUser();
					if (userCopy != null) {
						try {
							Gson gson = new Gson();
							final String userJson = gson.toJson(userCopy,
									new TypeToken<Object>() {
									}.getType());
							message.setUserJson(userJson);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Every message stored through this path is marked SEND_SUCCESS, whatever the
					// caller set.
					message.setSendType(Message.SEND_SUCCESS);
					// Keyed by message id, so saving the same id again overwrites the earlier row.
					db.saveOrUpdate(message,
							message.getId(), Message.class);

					// Also refreshes that peer's inbox entry, marked read and timed with the
					// message date. It is saved synchronously on this background thread through
					// saveMessageBox.
					if (user != null) {
						MsgBox msgBox = new MsgBox();
						final long memberId = user.getId();
						msgBox.setIsRead(1);
						msgBox.setMessage(message);
						msgBox.setTime(message.getDate());
						msgBox.setUid(String.valueOf(memberId));
						msgBox.setUser(user);

						saveMessageBox(msgBox);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (listener != null) {
					listener.onSaveOk();
				}
			}
		}.execute();
	}

	/**
	 * 保存解析出来的用户聊天消息
	 * 
	 * @param listMessage
	 */
	public void saveMsg(final User user, final String lastMsgId,
			final ArrayList<Message> listMessage, final ISaveOkListener listener) {
		// With a null user nothing runs and the listener is never called.
		if (user != null) {
			new AsyncTask<Void, Void, Object>() {
				@Override
				protected Void doInBackground(Void... params) {
					// An empty or null list skips everything, including saving lastMsgId, but the
					// listener is still called.
					if (listMessage != null && listMessage.size() > 0) {

						final long memberId = user.getId();
						// Written on a separate thread by saveConfig; a null lastMsgId is not
						// stored.
						saveConfig(KEY_LAST_MSGID + memberId, lastMsgId);
						for (Message message : listMessage) {
							if (message != null) {

								final Image image = message.getImage();
								if (image != null) {
									try {
										Gson gson = new Gson();
										final String imageJson = gson.toJson(image,
												new TypeToken<Object>() {
												}.getType());
										message.setImageJson(imageJson);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								final User userCopy = message.getUser();
								if (userCopy != null) {
									try {
										Gson gson = new Gson();
										final String userJson = gson.toJson(userCopy,
												new TypeToken<Object>() {
												}.getType());
										message.setUserJson(userJson);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Sets uid to the peer's id, the column that getUserMsgList and
								// getAllMsgCount filter on. Unlike saveMessage there is no clone
								// and no sendType change, so the caller's objects are modified.
								message.setUid(memberId);
								db.saveOrUpdate(message,
										message.getId(), Message.class);
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					if (listener != null) {
						listener.onSaveOk();
					}
				}
			}.execute();
		}
	}

	/**
	 * 查询该用户的聊天记录
	 * 
	 * @param memberId
	 * @param page
	 * @param pageSize
	 * @param listener
	 */
	public void getUserMsgList(final long memberId, final int page,
			final int pageSize, final IGetDBCallBack<List<Message>> listener) {
		new AsyncTask<Void, Void, List<Message>>() {

			@Override
			protected List<Message> doInBackground(Void... params) {
				List<Message> list = null;
				try {
					// The inner query takes one page of the newest rows, and the outer query
					// re-sorts it oldest first. E.g. page 2 with pageSize 20 gives "limit 20,20":
					// the 21st to 40th newest messages, returned in ascending date order.
					list = db.findAllBySql(Message.class, String
							.format("SELECT * FROM ("
									+ "SELECT * FROM "
									+ TableInfo.get(Message.class).getTableName()
									+ " WHERE uid='%s' and isLocationText!=1 ORDER BY date desc limit %d,%d"
									+ ") ORDER BY date", memberId,
									(page - 1) * pageSize, pageSize));

					if (LogUtils.DEBUG) {
						LogUtils.e("getUserMsgList获取会员：" + memberId
								+ "的聊天记录list size "
								+ (list != null ? list.size() : 0));
					}
					for (Message message : list) {
						Gson gson = new Gson();
						String imageJson = message.getImageJson();
						if (!StringUtils.isEmpty(imageJson)) {
							Image image = gson.fromJson(imageJson,
									Image.class);
							message.setImage(image);
						}
						String userJson = message.getUserJson();
						if (!StringUtils.isEmpty(userJson)) {
							final User user = gson.fromJson(userJson,
									User.class);
							message.setUser(user);
						}
					}

				} catch (Exception e) {

					e.printStackTrace();
					// Any failure in the query or in JSON parsing gives null instead of a partial
					// list.
					list = null;
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Message> result) {
				// The listener must not be null; it receives the list, or null on failure, on the
				// main thread.
				listener.callBack(result);
			}

		}.execute();
	}

	/**
	 * 根据消息id设置消息的发送状态
	 * 
	 * @param msgId
	 * @param msgSendType
	 */
	public void setMsgSendType(final String msgId, final int msgSendType) {

		// Runs on a plain thread with no callback, retrying once after 2 s like updateMsgBox. If
		// this update lands before saveMessage's own save, that save writes SEND_SUCCESS over the
		// type set here.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = db.findById(msgId, Message.class);
				if (LogUtils.DEBUG) {
					LogUtils.e("更新数据库消息发送状态setSendType " + message
							+ ", msgId " + msgId + ", sendType " + msgSendType);
				}
				if (message == null) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					message = db.findById(msgId, Message.class);
				}
				if (message != null) {
					message.setSendType(msgSendType);
					db.update(message);
				}
			}
		}).start();
	}

	/**
	 * 获取收件箱列表未读消息数
	 * 
	 * @param listener
	 */
	public void getAllUnreadMsgBoxCount(final IGetDBCallBack<Integer> listener) {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				// Unread means isRead=0. saveMessage and setRead set it to 1.
				return getMsgBoxTotalCount("isRead=0");
			}

			@Override
			protected void onPostExecute(Integer result) {
				listener.callBack(result);
			}

		}.execute();
	}

	/**
	 * The condition is placed verbatim into the WHERE clause. The count is read by the column
	 * label "count(*)" as written in the SQL, and any failure yields 0.
	 */
	private int getMsgBoxTotalCount(String condition) {
		DbModel dbm;
		int count = 0;
		try {
			dbm = db.findDbModelBySQL(String.format("select count(*) from "
					+ TableInfo.get(MsgBox.class).getTableName() + " where %s",
					condition));
			if (dbm != null) {
				count = dbm.getInt("count(*)");
			}
		} catch (Exception e) {

		}
		return count;
	}

	public void getAllMsgBoxList(final int page, final int pageSize,
			final IGetDBCallBack<List<MsgBox>> listener) {
		new AsyncTask<Void, Void, List<MsgBox>>() {

			@Override
			protected List<MsgBox> doInBackground(Void... params) {
				List<MsgBox> list = null;
				try {
					// Unread entries (isRead 0) come first, then the newest time, and the limit
					// applies to that order. E.g. page 1 with pageSize 10 gives "limit 0,10". An
					// empty result or a failure returns null rather than an empty list.
					list = db
							.findAllBySql(
									MsgBox.class,
									String.format("SELECT * FROM ("
											+ "SELECT * FROM "
											+ TableInfo.get(MsgBox.class)
													.getTableName()
											+ " ORDER BY isRead, time desc) limit %d,%d",
											(page - 1) * pageSize, pageSize));

					if (list != null && list.size() > 0) {
						Gson gson = new Gson();
						for (MsgBox msgbox : list) {
							String user = msgbox.getUserJson();
							if (!StringUtils.isEmpty(user)) {
								User u = gson.fromJson(user, User.class);
								msgbox.setUser(u);
							}

							String message = msgbox.getMessageJson();
							if (!StringUtils.isEmpty(message)) {
								Message m = gson.fromJson(message,
										Message.class);
								msgbox.setMessage(m);
							}

						}
						return list;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<MsgBox> result) {
				listener.callBack(result);
			}

		}.execute();
	}

	/**
	 * 获取收件箱列表消息总数
	 * 
	 * @param listener
	 */
	public void getMsgBoxTotalCount(final IGetDBCallBack<Integer> listener) {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				DbModel dbm;
				try {
					// Counts every inbox entry without a filter; a failure yields 0.
					dbm = db.findDbModelBySQL("select count(*) from "
							+ TableInfo.get(MsgBox.class).getTableName());
					int count = 0;
					if (dbm != null) {
						count = dbm.getInt("count(*)");
					}
					return count;
				} catch (Exception e) {

					e.printStackTrace();
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				listener.callBack(result);
			}

		}.execute();
	}

	/**
	 * 删除本地邮箱旧邮件数据
	 */
	public void deleteOldMails() {
		// Runs synchronously on the caller's thread. It passes an offset of -30 to
		// DateUtils.getNowDate and deletes inbox rows whose time is below the result.
		deleteByTime(DateUtils.getNowDate(-30));
	}

	/**
	 * 根据时间删除本地数据库
	 * 
	 * @param time
	 */
	private void deleteByTime(String time) {
		// The time value is added unquoted, so the comparison depends on the stored time column
		// having a form that SQLite compares correctly with it.
		db.deleteByWhere(MsgBox.class, "time<" + time);
	}

	public interface IFilterOkListener {
		void onFilterOk(int taskId);
	}

	/**
	 * 描述:保存ok
	 */
	public interface ISaveOkListener {

		public void onSaveOk();
	}

	/**
	 * Implementations are called from onPostExecute, so on the main thread.
	 */
	public interface IGetDBCallBack<T> {
		void callBack(T result);
	}

	/**
	 * Reports false if reading the flag throws.
	 */
	public void isInitMsgBox(final IGetDBCallBack<Boolean> listener) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean isDelete;
				try {
					isDelete = isInitMsgBox();
				} catch (Exception e) {

					e.printStackTrace();
					isDelete = false;
				}
				return isDelete;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				listener.callBack(result);
			}
		}.execute();
	}

	public boolean isInitMsgBox() {
		String val = getConfig(KEY_INIT_MSGBOX);
		// A missing or empty value reads as false; Boolean.valueOf gives true only for "true",
		// ignoring case.
		return StringUtils.isEmpty(val) ? false : Boolean.valueOf(val);
	}

	public void setInitMsgBox(boolean isDelete) {
		saveConfig(KEY_INIT_MSGBOX, String.valueOf(isDelete));
	}

	/**
	 * Marks the inbox entry read on a plain thread. It uses the same single retry after 2 s when
	 * the entry is not yet stored, and has no callback.
	 */
	public void setRead(final long memberId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				MsgBox msgBox = db.findById(memberId, MsgBox.class);
				if (LogUtils.DEBUG) {
					LogUtils.e("更新数据库消息状态setRead " + msgBox + ", memberId "
							+ memberId);
				}
				if (msgBox == null) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					msgBox = db.findById(memberId, MsgBox.class);
				}
				if (msgBox != null) {
					msgBox.setIsRead(1);
					db.update(msgBox);
				}
			}
		}).start();
	}

	/**
	 * 获取所有短信数目
	 * 
	 * @param memberId
	 * @param listener
	 */
	public void getAllMsgCount(final long memberId,
			final IGetDBCallBack<Integer> listener) {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				DbModel dbm;
				// Null signals a failure, while a missing result model counts as 0, so callers can
				// tell the two apart.
				Integer count = null;
				try {
					dbm = db.findDbModelBySQL(String
							.format("select count(*) from "
									+ TableInfo.get(Message.class)
											.getTableName()
									+ " WHERE uid='%s' and isLocationText!=1 ",
									memberId));
					if (dbm != null) {
						count = dbm.getInt("count(*)");
					} else {
						count = 0;
					}
				} catch (Exception e) {

					e.printStackTrace();
					count = null;
				}
				return count;
			}

			@Override
			protected void onPostExecute(Integer result) {
				listener.callBack(result);
			}

		}.execute();
	}

	public void getLastMsgId(final long memberId,
			final IGetDBCallBack<String> listener) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Returns an empty string when nothing is stored and null when the lookup throws.
				String lastMsgId;
				try {
					lastMsgId = getConfig(KEY_LAST_MSGID + memberId);
					if (StringUtils.isEmpty(lastMsgId)) {
						lastMsgId = "";
					}
				} catch (Exception e) {

					e.printStackTrace();
					lastMsgId = null;
				}
				return lastMsgId;
			}

			@Override
			protected void onPostExecute(String result) {
				listener.callBack(result);
			}

		}.execute();
	}

	/**
	 * Returns before the write happens because it runs on a new thread, so a getConfig right after
	 * may still see the old value. Null values are ignored, and each key keeps a single row.
	 */
	private void saveConfig(final String k, final String v) {
		if (v != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					DBCfg entity = new DBCfg(k, v);
					db.saveOrUpdate(entity, entity.getKey(), DBCfg.class);
				}
			}).start();
		}
	}

	/**
	 * A synchronous lookup by key that returns null when no row exists.
	 */
	private String getConfig(String k) {
		String v = null;
		DBCfg entity = db.findById(k, DBCfg.class);
		if (entity != null) {
			v = entity.getValue();
		}
		return v;
	}

}
