/*
 * Sends the app's server calls through RequestManager.post, with one public method per server API
 * name. Nearly every method wraps the caller's callback with analysisCallBack. On a successful
 * registerDevice or userLogin, that wrapper stores the returned user, and on the reset-login error
 * code it broadcasts an intent before passing the result on. Methods that carry a file or images
 * first run an UploadTask, then post once the upload listener hands back the remote URL or list,
 * which replaces the local value in the request. Every request is tagged "<callback simple class
 * name>-<api name>" by getTag, and cancelAllTask and removeAsyncTask cancel by that same format.
 */
package com.app.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.constants.Constants;
import com.app.db.YouYuanDb;
import com.app.model.Address;
import com.app.model.User;
import com.app.model.request.AddressAnalysisRequest;
import com.app.model.request.AddressCollectRequest;
import com.app.model.request.AddressDeleteRequest;
import com.app.model.request.AddressSearchRequest;
import com.app.model.request.CheckNotifyRequest;
import com.app.model.request.CheckUpdateRequest;
import com.app.model.request.CollectTopicRequest;
import com.app.model.request.CommentTopicChatItemRequest;
import com.app.model.request.DeleteCommentRequest;
import com.app.model.request.DeleteMsgBoxRequest;
import com.app.model.request.DeleteTopicRequest;
import com.app.model.request.FeedbackRequest;
import com.app.model.request.GetCityListRequest;
import com.app.model.request.GetMsgBoxListRequest;
import com.app.model.request.GetMsgListRequest;
import com.app.model.request.GetTopicChatRequest;
import com.app.model.request.GetUserInfoRequest;
import com.app.model.request.NearNewsRequest;
import com.app.model.request.NearTopicListRequest;
import com.app.model.request.NearUserRequest;
import com.app.model.request.RegisterDeviceRequest;
import com.app.model.request.ReleaseTopicRequest;
import com.app.model.request.SendMsgRequest;
import com.app.model.request.SendSmsVerifyRequest;
import com.app.model.request.SetImageRequest;
import com.app.model.request.SetNicknameRequest;
import com.app.model.request.SetSignRequest;
import com.app.model.request.UserLoginRequest;
import com.app.model.request.UserReportRequest;
import com.app.model.response.AddressCollectResponse;
import com.app.model.response.AddressDeleteResponse;
import com.app.model.response.AddressSearchResponse;
import com.app.model.response.CheckNotifyResponse;
import com.app.model.response.CheckUpdateResponse;
import com.app.model.response.CollectTopicResponse;
import com.app.model.response.CommentTopicChatItemResponse;
import com.app.model.response.DeleteCommentResponse;
import com.app.model.response.DeleteMsgBoxResponse;
import com.app.model.response.DeleteTopicResponse;
import com.app.model.response.FeedbackResponse;
import com.app.model.response.GetCityListResponse;
import com.app.model.response.GetMsgBoxListResponse;
import com.app.model.response.GetMsgListResponse;
import com.app.model.response.GetMyAddressListResponse;
import com.app.model.response.GetTopicChatResponse;
import com.app.model.response.GetUserInfoResponse;
import com.app.model.response.NearNewsResponse;
import com.app.model.response.NearTopicListResponse;
import com.app.model.response.NearUserResponse;
import com.app.model.response.RegisterDeviceResponse;
import com.app.model.response.ReleaseTopicResponse;
import com.app.model.response.SendMsgResponse;
import com.app.model.response.SendSmsVerifyResponse;
import com.app.model.response.SetImageResponse;
import com.app.model.response.SetNicknameResponse;
import com.app.model.response.SetSignResponse;
import com.app.model.response.UserLoginResponse;
import com.app.model.response.UserReportResponse;
import com.app.ui.activity.ReleaseTopicActivity;
import com.app.util.LogUtils;
import com.app.util.net.RequestManager;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.util.upy.UploadTask;

import java.util.ArrayList;

/*
 * 请求后台数据 
 */
public class RequestApiData {
	
	/**
	 * The one shared instance. The class keeps no other state, so callers share nothing else
	 * through it.
	 */
	private static RequestApiData mApiData = null;

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static RequestApiData getInstance() {
		if (mApiData == null) {
			mApiData = new RequestApiData();
		}
		return mApiData;
	}
	
	/**
	 * The response class is fixed to RegisterDeviceResponse. analysisCallBack depends on that type
	 * to find the user in the result.
	 */
	public void registerDevice(RegisterDeviceRequest request, ResponeCallBack callback) {
		RequestManager.post("registerDevice", request, RegisterDeviceResponse.class, analysisCallBack("registerDevice", callback), getTag(callback, "registerDevice"));
	}
	
	/**
	 * The caller's callback is passed straight through. The result bypasses analysisCallBack, so
	 * there is no login handling and no 201 broadcast. It also runs at IMMEDIATE
	 * priority.
	 */
	public void addressAnalysis(AddressAnalysisRequest request, Class<Address> responseClazz, ResponeCallBack callback) {
		RequestManager.post("addressAnalysis", request, responseClazz, callback, getTag(callback, "addressAnalysis"), Request.Priority.IMMEDIATE);
	}
	
	/*
	 * 用户登录 
	 */
	public void userLogin(UserLoginRequest request, Class<UserLoginResponse> responseClazz, ResponeCallBack callback) {
		// analysisCallBack only stores the user when the result is a UserLoginResponse. A caller
		// passing some other class here would still get onSuccess, but the current user, saved id
		// and cache would not be updated.
		RequestManager.post("userLogin", request, responseClazz, analysisCallBack("userLogin", callback), getTag(callback, "userLogin"));
	}
	
	/*
	 * 发送验证码 
	 */
	public void sendSmsVerify(SendSmsVerifyRequest request, Class<SendSmsVerifyResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("sendSmsVerify", request, responseClazz, analysisCallBack("sendSmsVerify", callback), getTag(callback, "sendSmsVerify"));
	}
	
	/*
	 * 附近话题列表 
	 */
	public void nearTopicList(NearTopicListRequest request, Class<NearTopicListResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("nearTopicList", request, responseClazz, analysisCallBack("nearTopicList", callback), getTag(callback, "nearTopicList"));
	}
	
	/*
	 * 获取话题聊天 
	 */
	public void getTopicChat(GetTopicChatRequest request, Class<GetTopicChatResponse> responseClazz, ResponeCallBack callback) {
		// Runs at IMMEDIATE priority, like addressAnalysis. The other calls use RequestManager's
		// default.
		RequestManager.post("getTopicChat", request, responseClazz, analysisCallBack("getTopicChat", callback), getTag(callback, "getTopicChat"), Request.Priority.IMMEDIATE);
	}
	
	/*
	 * 回复话题聊天 
	 * @param request
	 * @param responseClazz
	 */
	public void commentTopicChatItem(final CommentTopicChatItemRequest request, final Class<CommentTopicChatItemResponse> responseClazz, final ResponeCallBack callback) {
		// Type 1 is posted as it is. Type 2 uploads the voice data with upload type 1. Any other
		// type uploads the image with upload type 0; for example, type 3 gives uploadType 0, sends
		// getImageUrl, and later writes the result back through setImageUrl.
		final int requestType = request.getType();
		if (requestType == 1) {
			RequestManager.post("commentTopicChatItem", request, responseClazz, analysisCallBack("commentTopicChatItem", callback), getTag(callback, "commentTopicChatItem"));
		} else {
			int uploadType = 0;
			if (requestType == 2) {
				uploadType = 1;
			}
			// The value handed to the upload is the local content in the field that will later be
			// overwritten with the remote URL.
			String uploadData = (requestType == 2 ? request.getVoiceData() : request.getImageUrl());
			new UploadTask(uploadType, new UploadTask.IUploadOkListener() {
				@Override
				public void onUpload(Object object) {
					// This path handles only a String result from the upload.
					if (object instanceof String) {
						String url = (String) object;
						// An empty URL means the upload gave nothing usable. The failure is
						// reported under the same API name so callers can match it, with a null
						// throwable and error number 0.
						if (!StringUtils.isEmpty(url)) {
							if (requestType == 2) {
								request.setVoiceData(url);
							} else {
								request.setImageUrl(url);
							}
							// Posts with the same name and tag as the type 1 path, but the request
							// now carries the uploaded URL instead of the local data.
							RequestManager.post("commentTopicChatItem", request, responseClazz, analysisCallBack("commentTopicChatItem", callback), getTag(callback, "commentTopicChatItem"));
						} else {
							if (callback != null) {
								// This failure goes straight to the caller and not through
								// analysisCallBack, so the reset-login check never runs for it.
								callback.onFailure("commentTopicChatItem", null, 0, "上传文件失败");
							}
						}
					}
				}

				// Upload progress is ignored for single-file comments.
				@Override
				public void uploadIndex(int index) {
				}
			}).execute(uploadData);
		}
	}
	
	/*
	 * 获取信件列表 
	 */
	public void getMsgList(GetMsgListRequest request, Class<GetMsgListResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("getMsgList", request, responseClazz, analysisCallBack("getMsgList", callback), getTag(callback, "getMsgList"));
	}
	
	/*
	 * 发送信件 
	 * @param request
	 * @param responseClazz
	 */
	public void sendMsg(final SendMsgRequest request, final Class<SendMsgResponse> responseClazz, final ResponeCallBack callback) {
		// Follows the same type rules as commentTopicChatItem: 1 posts directly, 2 uploads voice
		// with upload type 1, and anything else uploads the image with upload type 0.
		final int requestType = request.getType();
		if (requestType == 1) {
			RequestManager.post("sendMsg", request, responseClazz, analysisCallBack("sendMsg", callback), getTag(callback, "sendMsg"));
		} else {
			int uploadType = 0;
			if (requestType == 2) {
				uploadType = 1;
			}
			String uploadData = (requestType == 2 ? request.getVoiceData() : request.getImageUrl());
			new UploadTask(uploadType, new UploadTask.IUploadOkListener() {
				@Override
				public void onUpload(Object object) {
					if (object instanceof String) {
						String url = (String) object;
						// On a non-empty URL, the matching field is replaced, then the message is
						// posted under "sendMsg".
						if (!StringUtils.isEmpty(url)) {
							if (requestType == 2) {
								request.setVoiceData(url);
							} else {
								request.setImageUrl(url);
							}
							RequestManager.post("sendMsg", request, responseClazz, analysisCallBack("sendMsg", callback), getTag(callback, "sendMsg"));
						} else {
							if (callback != null) {
								// Upload failure is reported as "sendMsg" with error number 0,
								// bypassing analysisCallBack.
								callback.onFailure("sendMsg", null, 0, "上传文件失败");
							}
						}
					}
				}

				@Override
				public void uploadIndex(int index) {
				}
			}).execute(uploadData);
		}
	}

	/*
	 * 获取邮箱列表 
	 */
	public void getMsgBoxList(GetMsgBoxListRequest request, Class<GetMsgBoxListResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("getMsgBoxList", request, responseClazz, analysisCallBack("getMsgBoxList", callback), getTag(callback, "getMsgBoxList"));
	}
	
	/*
	 * 发表话题 
	 * @param request
	 * @param responseClazz
	 */
	public void releaseTopic(final ReleaseTopicActivity activity, final ReleaseTopicRequest request, final Class<ReleaseTopicResponse> responseClazz, final ResponeCallBack callback) {
		// A null or empty image list skips the upload and posts at once through the else branch.
		ArrayList<String> listImage = request.getImageUrls();
		if (listImage != null && listImage.size() > 0) {
			// The whole list goes to one UploadTask with upload type 0. Its listener expects the
			// uploaded addresses back as an ArrayList.
			new UploadTask(0, new UploadTask.IUploadOkListener() {
				@Override
				public void onUpload(Object object) {
					boolean isRequest = false;
					// Any ArrayList result replaces the local paths. Its elements are not checked
					// here, so the topic is posted with whatever the upload returned.
					if (object instanceof ArrayList) {
						request.setImageUrls((ArrayList<String>) object);
						isRequest = true;
					}
					if (isRequest) {
						RequestManager.post("releaseTopic", request, responseClazz, analysisCallBack("releaseTopic", callback), getTag(callback, "releaseTopic"));
					} else {
						if (callback != null) {
							callback.onFailure("releaseTopic", null, 0, "上传文件失败");
						}
					}
				}

				@Override
				public void uploadIndex(final int index) {
					// Index 0 produces no message. The message is posted through runOnUiThread, so
					// updateLoadingMessage runs on the activity's main thread whatever thread
					// reports progress.
					if (activity != null && index > 0) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.updateLoadingMessage("正在上传第" + index + "张图片");
							}
						});
					}
				}
			}).execute(listImage);
		} else {
			// Topics without images take this direct path under the same API name and tag.
			RequestManager.post("releaseTopic", request, responseClazz, analysisCallBack("releaseTopic", callback), getTag(callback, "releaseTopic"));
		}
	}
	
	/*
	 * 收藏话题 
	 */
	public void collectTopic(CollectTopicRequest request, Class<CollectTopicResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("collectTopic", request, responseClazz, analysisCallBack("collectTopic", callback), getTag(callback, "collectTopic"));
	}
	
	/*
	 * 删除话题 
	 */
	public void deleteTopic(DeleteTopicRequest request, Class<DeleteTopicResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("deleteTopic", request, responseClazz, analysisCallBack("deleteTopic", callback), getTag(callback, "deleteTopic"));
	}
	
	/*
	 * 更换头像 
	 * @param request
	 * @param responseClazz
	 */
	public void setImage(final SetImageRequest request, final Class<SetImageResponse> responseClazz, final ResponeCallBack callback) {
		// Always uploads first; there is no direct path. Before the call, request.getImageUrl must
		// hold the local image, and after a good upload it holds the remote URL.
		new UploadTask(0, new UploadTask.IUploadOkListener() {
			@Override
			public void onUpload(Object object) {
				if (object instanceof String) {
					String url = (String) object;
					if (!StringUtils.isEmpty(url)) {
						request.setImageUrl(url);
						RequestManager.post("setImage", request, responseClazz, analysisCallBack("setImage", callback), getTag(callback, "setImage"));
					} else {
						if (callback != null) {
							// An empty upload result is reported as "setImage" with error number
							// 0, and the avatar request is never sent.
							callback.onFailure("setImage", null, 0, "上传文件失败");
						}
					}
				}
			}

			@Override
			public void uploadIndex(int index) {
			}
		}).execute(request.getImageUrl());
	}
	
	/*
	 * 设置昵称 
	 * @param request
	 * @param responseClazz
	 */
	public void setNickname(SetNicknameRequest request, Class<SetNicknameResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("setNickname", request, responseClazz, analysisCallBack("setNickname", callback), getTag(callback, "setNickname"));
	}
	
	/*
	 * 设置签名 
	 * @param request
	 * @param responseClazz
	 */
	public void setSign(SetSignRequest request, Class<SetSignResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("setSign", request, responseClazz, analysisCallBack("setSign", callback), getTag(callback, "setSign"));
	}
	
	/*
	 * 去反馈 
	 * @param request
	 * @param responseClazz
	 */
	public void feedback(FeedbackRequest request, Class<FeedbackResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("feedback", request, responseClazz, analysisCallBack("feedback", callback), getTag(callback, "feedback"));
	}
	
	/*
	 * 检查更新 
	 */
	public void checkUpdate(CheckUpdateRequest request, ResponeCallBack callback) {
		// Like registerDevice, the response class is fixed here rather than supplied by the
		// caller.
		RequestManager.post("checkUpdate", request, CheckUpdateResponse.class, analysisCallBack("checkUpdate", callback), getTag(callback, "checkUpdate"));
	}
	
	/*
	 * 搜索附近地址
	 */
	public void addressSearch(AddressSearchRequest request, Class<AddressSearchResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("addressSearch", request, responseClazz, analysisCallBack("addressSearch", callback), getTag(callback, "addressSearch"));
	}
	
	/*
	 * 删除话题回复 
	 */
	public void deleteComment(DeleteCommentRequest request, Class<DeleteCommentResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("deleteComment", request, responseClazz, analysisCallBack("deleteComment", callback), getTag(callback, "deleteComment"));
	}
	
	/*
	 * 删除部分信箱 
	 */
	public void deleteMsgBox(DeleteMsgBoxRequest request, Class<DeleteMsgBoxResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("deleteMsgBox", request, responseClazz, analysisCallBack("deleteMsgBox", callback), getTag(callback, "deleteMsgBox"));
	}
	
	/*
	 * 检查新消息 
	 */
	public void checkNotify(CheckNotifyRequest request, Class<CheckNotifyResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("checkNotify", request, responseClazz, analysisCallBack("checkNotify", callback), getTag(callback, "checkNotify"));
	}
	
	/*
	 * 举报用户
	 */
	public void userReport(UserReportRequest request, Class<UserReportResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("userReport", request, responseClazz, analysisCallBack("userReport", callback), getTag(callback, "userReport"));
	}
	
	/*
	 * 我的地址列表
	 */
	public void getMyAddressList(Class<GetMyAddressListResponse> responseClazz, ResponeCallBack callback) {
		// Sends no request object, so the call carries only what RequestManager adds itself.
		RequestManager.post("getMyAddressList", null, responseClazz, analysisCallBack("getMyAddressList", callback), getTag(callback, "getMyAddressList"));
	}
	
	/*
	 * 我的地址收藏 
	 */
	public void addressCollect(AddressCollectRequest request, Class<AddressCollectResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("addressCollect", request, responseClazz, analysisCallBack("addressCollect", callback), getTag(callback, "addressCollect"));
	}
	
	/*
	 * 我的地址删除 
	 */
	public void addressDelete(AddressDeleteRequest request, Class<AddressDeleteResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("addressDelete", request, responseClazz, analysisCallBack("addressDelete", callback), getTag(callback, "addressDelete"));
	}
	
	/*
	 * 获取城市列表 
	 */
	public void getCityList(GetCityListRequest request, Class<GetCityListResponse> responseClazz, final ResponeCallBack callback) {
		// The caller's callback is wrapped so the city list is parsed and stored in the
		// application before the caller sees it. The tag still uses the caller's callback, so
		// cancelling by the caller's class matches it.
		RequestManager.post("getCityList", request, responseClazz, analysisCallBack("getCityList", new ResponeCallBack() {
			@Override
			public void onSuccess(String apiName, Object object) {
				if (object instanceof GetCityListResponse) {
					GetCityListResponse response = (GetCityListResponse) object;
					// parse runs before the response is stored, so the application keeps the
					// parsed form.
					response.parse();
					BaseApplication application = BaseApplication.getInstance();
					application.setCityList(response);
				}
				// The caller is told only after the list is stored, so code in its onSuccess can
				// read the new list from the application.
				if (callback != null) {
					callback.onSuccess(apiName, object);
				}
			}
			
			@Override
			public void onResponeStart(String apiName) {
				if (callback != null) {
					callback.onResponeStart(apiName);
				}
			}
			
			@Override
			public void onLoading(String apiName, long count, long current) {
				if (callback != null) {
					callback.onLoading(apiName, count, current);
				}
			}
			
			@Override
			public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
				if (callback != null) {
					callback.onFailure(apiName, t, errorNo, strMsg);
				}
			}
		}), getTag(callback, "getCityList"));
	}
	
	/*
	 * 附近的人列表 
	 */
	public void nearUser(NearUserRequest request, Class<NearUserResponse> responseClazz, ResponeCallBack callback) {
		// The server name "nearUserList" differs from the method name. It is used for the tag.
		RequestManager.post("nearUserList", request, responseClazz, analysisCallBack("nearUserList", callback), getTag(callback, "nearUserList"));
	}
	
	/*
	 * 附近的消息列表 
	 */
	public void nearNews(NearNewsRequest request, Class<NearNewsResponse> responseClazz, ResponeCallBack callback) {
		// The server name "nearNewsList" differs from the method name. removeAsyncTask must be
		// given "nearNewsList" to build a matching tag.
		RequestManager.post("nearNewsList", request, responseClazz, analysisCallBack("nearNewsList", callback), getTag(callback, "nearNewsList"));
	}
	
	/*
	 * 获取个人信息 
	 */
	public void getUserInfo(GetUserInfoRequest request, Class<GetUserInfoResponse> responseClazz, ResponeCallBack callback) {
		RequestManager.post("getUserInfo", request, responseClazz, analysisCallBack("getUserInfo", callback), getTag(callback, "getUserInfo"));
	}
	
	/*
	 * 错误 exception code：201，需要重新登录 
	 */
	private ResponeCallBack analysisCallBack(final String apiName, final ResponeCallBack callback) {
		// Each request's result goes to the callback it was started with, and to no other.
		return new ResponeCallBack() {
	
			@Override
			public void onSuccess(String apiName, Object object) {
				// The apiName tested here is the one the request layer passes to onSuccess, which
				// shadows the outer parameter.
				User user = null;
				if ("registerDevice".equals(apiName) || "userLogin".equals(apiName)) {
					if (object instanceof RegisterDeviceResponse) {
						RegisterDeviceResponse response = (RegisterDeviceResponse) object;
						user = response.getUser();
					} else if (object instanceof UserLoginResponse) {
						UserLoginResponse response = (UserLoginResponse) object;
						user = response.getUser();
					}
					// If the response holds no user, nothing is stored, but the caller is still
					// told of the success.
					if (user != null) {
						// This must run before setCurrentUser. clearLastUserInfo compares the new
						// id with the one saved in preferences to decide whether to clear per-user
						// data.
						clearLastUserInfo(user);
						// Old mails are deleted on every login or registration that returns a
						// user, even when the same user logs in again.
						YouYuanDb.getInstance().deleteOldMails();
						BaseApplication application = BaseApplication.getInstance();
						application.setCurrentUser(user);
					}
				}
				if (LogUtils.DEBUG) {
					LogUtils.v("analysisCallBack apiName " + apiName + ", callback " + callback);
				}
				// The caller is told after the session state is updated, so its handler sees the
				// new current user.
				if (callback != null) {
					callback.onSuccess(apiName, object);
				}
			}

			@Override
			public void onResponeStart(String apiName) {
				if (callback != null) {
					callback.onResponeStart(apiName);
				}
			}
	
			@Override
			public void onLoading(String apiName, long count, long current) {
				if (callback != null) {
					callback.onLoading(apiName, count, current);
				}
			}
	
			@Override
			public void onFailure(String apiName, Throwable t, int errorNo,
					String strMsg) {
				// On the reset-login code, an intent carrying "errcode" and "errmsg" is broadcast
				// before the caller's onFailure, and the caller still receives the failure itself.
				if (errorNo == Constants.ERROR_CODE_RESET_LOGIN) {
					Intent intent = new Intent(Constants.RECEIVER_RESET_LOGIN);
					intent.putExtra("errcode", errorNo);
					intent.putExtra("errmsg", strMsg);
					BaseApplication.getInstance().sendBroadcast(intent);
				}
				if (callback != null) {
					callback.onFailure(apiName, t, errorNo, strMsg);
				}
			}
		};
	}
	
	/**
	 * Resets data kept for a previous account when a different user signs in.
	 */
	private void clearLastUserInfo(User user) {
		BasePreferences pref = BasePreferences.getInstance();
		long userId = user.getId();
		// Example: if the saved id is 5 and user 7 logs in, the id and phone are saved, the Volley
		// cache is cleared and notifications are cancelled; if user 5 logs in again, only the push
		// flag below is set.
		if (userId != pref.getUserId()) {
			pref.setUserId(userId);
			pref.setUserPhone(user.getPhone());
			BaseApplication application = BaseApplication.getInstance();
			try {
				// Clearing the request cache keeps responses cached under the previous user from
				// being served to the new one. A failure here is only printed, so notifications
				// are still cancelled.
				application.getRequestQueue().getCache().clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Runs in its own try block, so a failure here does not undo the preference and
				// cache changes above.
				NotificationManager mn = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
				mn.cancelAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs for every login or registration that returns a user, whether or not the user
		// changed.
		pref.setOpenLoopPush(true);
	}
	
	/**
	 * 生成异步http请求所需要的Tag
	 * 
	 * @param callback       回调函数
	 * @param apiName        接口方法名
	 */
	private String getTag(ResponeCallBack callback, String apiName) {
		// Example: a callback of class MainActivity with "userLogin" gives
		// "MainActivity-userLogin", and a null callback gives "unknown-userLogin". All instances
		// of one callback class share the same prefix.
		String s = (callback != null ? callback.getClass().getSimpleName() : "unknown");
		return s + "-" + apiName;
	}

	/*
	 * 取消所有异步任务
	 */
	public void cancelAllTask() {
		// Passes null, so the private overload gives RequestManager.cancelAll the string
		// "unknown", the same prefix getTag uses for requests sent without a callback.
		cancelAllTask(null, true);
	}

	/*
	 * 取消指定界面回调函数所有异步任务 
	 * @param callback
	 */
	public void cancelAllTask(ResponeCallBack callback) {
		if (LogUtils.DEBUG) {
			// Element 1 of a fresh stack trace is the method that called cancelAllTask. Its file,
			// method and line are logged to show who cancelled.
			StackTraceElement[] stackTrace = new Throwable().getStackTrace();
			String flag = stackTrace[1].getFileName() + "->"
					+ stackTrace[1].getMethodName() + "->"
					+ stackTrace[1].getLineNumber() + ":";
			String output = String.format("[%s] %s", flag, "RequestApi cancelAllTask =callback= " + callback);
	        LogUtils.v(output);
		}
		cancelAllTask(callback, false);
	}

	/**
	 * Cancels by the callback's simple class name alone, the prefix getTag puts before the API
	 * name. That prefix covers requests for every API started by any callback of that class.
	 */
	private void cancelAllTask(ResponeCallBack callback, boolean isCancelAll) {
		RequestManager.cancelAll(callback != null ? callback.getClass().getSimpleName() : "unknown");
	}

	public void removeAsyncTask(ResponeCallBack callback, String apiName) {
		// Rebuilds the exact tag used at post time, so the API name must be the server name, such
		// as "nearUserList" for nearUser. For getCityList, the caller's own callback matches,
		// because the tag was built from it and not from the wrapper.
		String key = getTag(callback, apiName);
		RequestManager.cancelTag(key);
	}
}
