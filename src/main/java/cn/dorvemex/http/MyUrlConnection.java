/*
 * Wraps one Volley request queue and a custom HTTP client for every server call the app makes:
 * profile, invite, book, recite, message and score queries, file download and upload, and account
 * login and registration. Public methods build a URL from a base address plus query fragments, or
 * from MakeURL, and pass it to myJsonObjectRequest (GET) or myStringRequest (POST form). Those two
 * check connectivity, parse the reply as JSON and report it through a UrlListener. A single static
 * instance owns the queue, and close() tears it down. The image and sound caches are static, so
 * they outlive individual instances until close() clears them.
 */
package cn.dorvemex.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.user.UserInfo;
import cn.dorvemex.feverenglish.user.UsersUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestParams;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FileRequest;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.SSLSocketFactoryEx;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.UploadFileRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUrlConnection {
	
	/**
	 * Error texts handed to UrlListener.onError by the parameter and network guards below.
	 */
	public static final String UNKNOWN_ERROR = "未知错误";
	public static final String NOT_NETWORK = "网络不可用！！";
	public static final String PARAMS_ERROR = "参数出错！！";
	
	/**
	 * Callback for every request: onResult receives a JSONObject, a Bitmap or an upload reply
	 * depending on the method, and onError receives a message that may be null when Volley gives
	 * none.
	 */
	public interface UrlListener {
		public void	onResult(Object result);
		public void onError(String err);
	}
	
	/**
	 * Base for most actions; each ACTION_ path is appended directly, so this must keep its
	 * trailing slash.
	 */
	private static final String SERVER_DB = "http://srv.example/englishsquare/";
	private static final String SERVER_RES = "http://files.example/index.php";
	// 用户信息更新
	private static final String ACTION_UPDATEUSERINFO = "user.php/update";
	// shake to add friend
	private static final String ACTION_ROCK = "user.php/rock";
	// 用户信息查询
	private static final String ACTION_GETUSERINFO = "user.php/getuserinfo";
	// 排名查询
	private static final String ACTION_RANKING = "user.php/ranking";
	// 好友消息查询
	private static final String ACTION_INVITE_GET = "invite_message.php/get";
	// 邀请
	private static final String ACTION_INVITE_SEND = "invite_message.php/send";
	// 接受邀请
	private static final String ACTION_INVITE_ACCEPT = "invite_message.php/accept";
	// 完成比赛
	private static final String ACTION_INVITE_COMPLETE = "invite_message.php/complete";
	// 好友消息更新
	private static final String ACTION_INVITE_UPDATE = "invite_message.php/update";
	// 系统消息查询
	private static final String ACTION_SYS_MESSAGE = "sys_message.php/get";
	// 出版社信息查询
	private static final String ACTION_BOOK_PUBLISHING = "book.php/publisher";
	// 书籍信息查询
	private static final String ACTION_BOOK_GET = "book.php/get";
	// 背诵信息查询
	private static final String ACTION_RECITE_GET = "recite.php/get";
	// 背诵信息更新
	private static final String ACTION_RECITE_UPDATA	= "recite.php/put";
	// 用户反馈
	private static final String ACTION_SUGGEST = "feedback.php/suggest";
	 //用户积分更新
	private static final String ACTION_UPDATE_SCORE = "user.php/score";
	
	/**
	 * Query keys carry their own "=", so a URL is built as "?" + KEY + value or "&" + KEY + value.
	 */
	private static final String KEY_RESINFO = "res_info=";
	private static final String KEY_DIALOGID = "dialog_id=";
	private static final String KEY_INVITEEUID = "invitee_uid=";
	private static final String KEY_RES = "res=";
	private static final String KEY_CONTENT = "content=";
	private static final String KEY_INVITEID = "id=";
	private static final String KEY_DATE = "date=";
	private static final String KEY_TOKEN = "access_token=";
	private static final String KEY_UID = "uid=";
	private static final String KEY_TAG = "tag=";
	private static final String KEY_INTRODUCTION = "introduction=";
	private static final String KEY_GENDER = "gender=";
	private static final String KEY_AVATAR = "avatar=";
	private static final String KEY_NICKNAME = "nick_name=";
	private static final String KEY_BIRTHDAY = "birthday=";
	private static final String KEY_LOGINTIME = "login_time=";
	private static final String KEY_SCORE = "score=";
	private static final String KEY_POINT = "point_value=";
	private static final String KEY_LEVEL = "level=";
	private static final String KEY_STATE = "status=";
	private static final String KEY_BOOKIDCODE = "book_id=";
	private static final String KEY_RECITE_RECORD = "record=";
	private static final String KEY_PUBLISH = "publisher_id=";
	private static final String KEY_GRADE = "grade=";
	private static final String KEY_BARCODE = "barcode=";
	private static final String KEY_NAME = "name=";
	private static final String KEY_ACTION = "action=";
	private static final String KEY_TYPE = "type=";
	private static final String VALUE_IMAGE = "image";
	private static final String VALUE_AUDIO = "audio";
	private static final String VALUE_UPLOAD = "upload";
	private static final String VALUE_ZIP = "attachment";
	
	/**
	 * Accepted by upLoadFile to pick the upload type value.
	 */
	public static final int FILE_TYPE_IMAGE = 1;
	public static final int FILE_TYPE_AUDIO = 2;
	public static final int FILE_TYPE_ZIP = 3;
	
	/**
	 * Singleton slot read by getInstance, replaced by newInstance and cleared by close.
	 */
	private static MyUrlConnection mInstance = null;
	private Context mContext = null;
	/**
	 * Static and created only when null, so a new instance reuses caches left by the previous one
	 * unless close() has nulled them.
	 */
	private static ImageFileCache	mImageCache = null;
	private static SoundFileCache  mSoundCache = null;
	private RequestQueue mRequestQueue;
	private DefaultHttpClient	mHttpClient = null;
	/**
	 * Names of images whose download failed; downloadImage answers these from the list without a
	 * network call. It belongs to the instance, so it starts empty after newInstance.
	 */
	private ArrayList<String> mFileNotFound = new ArrayList<String>();
	
	/**
	 * Static token set by setAccessToken and read only by upLoadFile.
	 */
	private static String mAccessToken = null;
	
	private void myLog(char level, String msg) {
	}
	
	/**
	 * Builds the HTTP client and request queue; getInstance and newInstance are the only callers.
	 */
	private MyUrlConnection(Context context) {
		mContext = context;
		// Overwrites the APPID default with the running package name, which getSn appends to every
		// sn value.
		APPID = context.getPackageName();
		// The static caches are created only once and survive constructor calls until close() sets
		// them to null.
		if (null == mImageCache) {
			mImageCache = new ImageFileCache();
		}
		if (null == mSoundCache) {
			mSoundCache = new SoundFileCache(SoundFileCache.TYPE_SOUND);
		}
		SSLSocketFactory sf = null;
        try {
            // A KeyStore must be loaded before use; load(null, null) initialises an empty store
            // for the socket factory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            BasicHttpParams	httpParams = new BasicHttpParams();
            // Every request sent through this client carries the device model as its User-Agent.
            HttpProtocolParams.setUserAgent(httpParams, DEVICE_MODE);
            // 获取httpclient实例
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            // A thread-safe connection manager is needed because the queue's worker threads share
            // this one client.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
    		mHttpClient = new DefaultHttpClient(cm, httpParams);
        } catch (final Exception e) {
        	myLog('e', "[MyUrlConnection] fail");
        	return;
        }
        // The queue sends all requests through the client configured above rather than through
        // Volley's default stack.
        mRequestQueue = Volley.newRequestQueue(context, new HttpClientStack(mHttpClient));
	}
	
	/**
	 * Forces a fresh instance, cancelling and stopping the old queue first so its requests do not
	 * outlive it.
	 */
	public static MyUrlConnection newInstance(Context context) {
		if (null != mInstance) {
			mInstance.close();
		}
		mInstance = new MyUrlConnection(context);
		return mInstance;
	}
	
	/**
	 * Lazily creates the shared instance; later calls return it and ignore the context argument.
	 */
	public static MyUrlConnection getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new MyUrlConnection(context);
		}
		return mInstance;
	}
	
	/**
	 * The guard tests the static slot, not this object. After close, findLocalImage returns null
	 * until the constructor runs again and recreates the caches.
	 */
	public void close() {
		if (null != mInstance) {
			cancel();
			mRequestQueue.stop();
			mImageCache = null;
			mSoundCache = null;
			mInstance = null;
		}
	}

	/**
	 * Looks only in the local image cache under the name derived by MyFactory.getFilename, with no
	 * network access.
	 */
	public static Bitmap findLocalImage(String filename) {
		return (null == mImageCache) ? null :
			mImageCache.getImage(MyFactory.getFilename(filename));
	}
	
	public static void setAccessToken(String token) {
		mAccessToken = token;
	}
	
	/**
	 * Tags each request so cancel() can drop all of them with one call.
	 */
	private <T> void addToRequestQueue(Request<T> req) {
		req.setTag("URLConnection");
		mRequestQueue.add(req);
    }
	
	/**
	 * Cancels every queued request tagged by addToRequestQueue. Downloads started by
	 * downloadZipFile never enter this queue, so they are not affected.
	 */
	public void cancel() {
		mRequestQueue.cancelAll("URLConnection");
	}
	
	/**
	 * Sends a GET and parses the body as JSON. With check null the whole object goes to onResult.
	 * Otherwise the field named by check must be a non-empty string, or onError receives the
	 * reply's "errmsg" text.
	 */
	private void myJsonObjectRequest(String url, final UrlListener listen, final String check) {
		// Offline calls fail at once through onError and queue nothing.
		if (!MyFactory.checkNetworkConnection(mContext)) {
			listen.onError("网络没有连接");
			myLog('e',"[myJsonObjectRequest] network not connect");
			return;
		}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
			url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						String str;
						if (null == check) {
							listen.onResult(response);
						} else {
							try {
								// A missing check field is reported as "No value" rather than
								// thrown.
								str = (String) response.get(check);
							} catch (JSONException e) {
								listen.onError("No value");
								myLog('e',"[myJsonObjectRequest] fail");
								return;
							}
							if (str.length() > 0) {
								listen.onResult(response);
							} else {
								// optString yields "" when the reply has no errmsg, so onError may
								// receive an empty message.
								listen.onError(response.optString("errmsg"));
								myLog('e',"[myJsonObjectRequest] fail");
							}
						}
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Volley errors such as timeouts can carry a null message, which is passed
						// on as is here, unlike in myStringRequest.
						String errMsg = error.getMessage();
						myLog('e', "[myJsonObjectRequest] fail, " + errMsg);
						error.printStackTrace();
						listen.onError(errMsg);
					}
				}
		);
		addToRequestQueue(request);
	}
	
	/**
	 * Sends a POST whose form body comes from params through the getParams override, then parses
	 * the text reply as JSON with the same check rule as myJsonObjectRequest. Callers that put
	 * everything in the query string pass null params.
	 */
	private void myStringRequest(String url, final Map<String, String> params,
			final UrlListener listen, final String check) {
		if (!MyFactory.checkNetworkConnection(mContext)) {
			listen.onError("网络未连接");
			myLog('e',"[myStringRequest] network not connect");
			return;
		}
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						// A reply that is not valid JSON lands in the outer catch and is reported
						// as UNKNOWN_ERROR.
						JSONObject json = new JSONObject(response);
						String str;
						if (null == check) {
							listen.onResult(json);
						} else {
							try {
								str = (String) json.get(check);
							} catch (JSONException e) {
								listen.onError("No value");
								myLog('e', "[myStringRequest] fail, " + response);
								return;
							}
							if (str.length() > 0) {
								listen.onResult(json);
							} else {
								listen.onError(json.optString("errmsg"));
								myLog('e', "[myStringRequest] fail, " + response);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listen.onError(UNKNOWN_ERROR);
					}
				}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					String errMsg = error.getMessage();
					// Empty or null Volley messages are replaced with a generic network text, so
					// onError here never receives null.
					if (errMsg == null || errMsg.length() <= 0) {
						errMsg = "网络连接异常";
					}
					listen.onError(errMsg);
					myLog('e', "[myStringRequest] fail, " + errMsg);
					error.printStackTrace();
				}
			}) {
			// Volley reads the form fields from this override when it builds the POST body, which
			// is why params must be final.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		addToRequestQueue(request);
	}
	
	/**
	 * uid is appended unencoded, so it must already be URL-safe.
	 */
	public void getUserInfo(String uid, final UrlListener listen) {
		String url = SERVER_DB + ACTION_GETUSERINFO;
		url += "?"+KEY_UID+uid;
		myJsonObjectRequest(url, listen, null);
	}
	
	/**
	 * The URL ends in a bare "?" and all profile fields travel as POST form fields.
	 */
	public void updateUserInfo(final UserInfo info, final UrlListener listen) {
		String url = SERVER_DB + ACTION_UPDATEUSERINFO;
		
		url += "?";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", info.mUid);
		params.put("tag", info.mTag);
		params.put("introduction", info.mIntroduction);
		params.put("gender", info.mGender);
		params.put("avatar", info.mAvatar);
		params.put("birthday", info.mBirthday);
		params.put("nick_name", info.mNickName);
		myStringRequest(url, params, listen, null);
	}
	
	/**
	 * Takes no parameters; the server chooses the shaken user.
	 */
	public void getShakeUser(final UrlListener listen) {
		String url = SERVER_DB + ACTION_ROCK;
		myJsonObjectRequest(url, listen, null);
	}
	// uid is current user's uid
	public void getRanking(final UrlListener listen, String uid) {
		String url = SERVER_DB + ACTION_RANKING;
		url += "?"+KEY_UID+uid;
		myJsonObjectRequest(url, listen, null);
	}
	// timestamp means date
	public void getInviteInfo(String timestamp, final UrlListener listen) {
		// timestamp is appended raw as the date value.
		String url = SERVER_DB + ACTION_INVITE_GET;
		url += "?" + KEY_DATE + timestamp;
		myJsonObjectRequest(url, listen, null);
	}
	
	/**
	 * Only content and resInfo are URL-encoded, since they may contain free text; invitee_uid, res
	 * and dialog_id are appended as given.
	 */
	public void sendInvite(String invitee_uid, String content, String res, String resInfo,
			String dialog_id,  final UrlListener listen) {
		String url = SERVER_DB + ACTION_INVITE_SEND;
		url += "?" + KEY_INVITEEUID + invitee_uid;
		url += "&" + KEY_CONTENT + URLEncoder.encode(content);
		url += "&" + KEY_RES + res;
		url += "&" + KEY_RESINFO + URLEncoder.encode(resInfo);
		url += "&" + KEY_DIALOGID + dialog_id;
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Adds the invite id as the id parameter.
	 */
	public void acceptInvite(String id, final UrlListener listen) {
		String url = SERVER_DB + ACTION_INVITE_ACCEPT;
		url += "?" + KEY_INVITEID + id;
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Sends the result of a finished match; resInfo is encoded, while id and res are appended as
	 * given.
	 */
	public void completeInvite(String id, String res, String resInfo, final UrlListener listen) {
		String url = SERVER_DB + ACTION_INVITE_COMPLETE;
		url += "?" + KEY_INVITEID + id;
		url += "&" + KEY_RES + res;
		url += "&" + KEY_RESINFO + URLEncoder.encode(resInfo);
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * state goes in the status parameter as given.
	 */
	public void updateInvite(String id, String state, final UrlListener listen) {
		String url = SERVER_DB + ACTION_INVITE_UPDATE;
		url += "?" + KEY_INVITEID + id;
		url += "&" + KEY_STATE + state;
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Lists publishers; its ids are the publishId that getBookInfo(int, int, ...) expects.
	 */
	public void getPublishingInfo(final UrlListener listen) {
		String url = SERVER_DB + ACTION_BOOK_PUBLISHING;
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Integers are appended directly. For example, publisher 3 and grade 7 give
	 * "...book.php/get?publisher_id=3&grade=7".
	 */
	public void getBookInfo(int publishId, int grade, final UrlListener listen) {
		String url = SERVER_DB + ACTION_BOOK_GET;
		url += "?" + KEY_PUBLISH + publishId;
		url += "&" + KEY_GRADE + grade;
		myLog('i', "[getBookInfo] url=" + url);
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Same endpoint as the overload above, but selects the book by barcode instead of publisher
	 * and grade.
	 */
	public void getBookInfo(String barcode, final UrlListener listen) {
		String url = SERVER_DB + ACTION_BOOK_GET;
		url += "?" + KEY_BARCODE + barcode;
		myLog('i', "[getBookInfo] url=" + url);
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * bookId becomes the book_id parameter.
	 */
	public void getReciteInfo(String bookId, final UrlListener listen) {
		String url = SERVER_DB + ACTION_RECITE_GET;
		url += "?" + KEY_BOOKIDCODE + bookId;
		myLog('i', "[getReciteInfo] url=" + url);
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Despite the "put" action this is a GET; record travels unencoded in the query string, so it
	 * must already be URL-safe.
	 */
	public void updataReciteInfo(String bookId, String record, final UrlListener listen) {
		String url = SERVER_DB + ACTION_RECITE_UPDATA;
		url += "?" + KEY_BOOKIDCODE + bookId;
		url += "&" + KEY_RECITE_RECORD + record;
		myLog('i', "[updataReciteInfo] url=" + url);
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Feedback text is URL-encoded because it is free user input.
	 */
	public void userSuggest(String content, final UrlListener listen) {
		String url = SERVER_DB + ACTION_SUGGEST;
		url += "?" + KEY_CONTENT + URLEncoder.encode(content);
		myJsonObjectRequest(url, listen, null);		
	}
	
	/**
	 * Tries the local cache first, then the failure list, and only then the network. A successful
	 * download is handed to the listener and then saved to the cache under the same derived name.
	 * No connectivity check is made here.
	 */
	public void downloadImage(final String filename, final UrlListener listen) {
		Bitmap bitmap = findLocalImage(filename);
		if (null != bitmap) {
			listen.onResult(bitmap);
			return;
		}
		// A name that failed before is refused at once, so a missing image does not trigger
		// repeated network calls during this instance's life.
		if (mFileNotFound.indexOf(MyFactory.getFilename(filename)) != -1) {
			listen.onError("not find");
			return;
		}
		
		int readWidth = 0, readHeight = 0;
		String url;
		// A value containing "http:" is treated as a full URL; anything else is a name fetched
		// from the resource server.
		if (filename.contains("http:")) {
			url = filename;
		} else {
			url = SERVER_RES;
			url += "?" + KEY_NAME + filename;
		}
		myLog('i', "[downloadImage] " + url);
		// Width and height 0 ask Volley for no scaling, and RGB_565 decodes at two bytes per pixel
		// without alpha.
		ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				listen.onResult(response);
				String name = MyFactory.getFilename(filename);
				// close() may have nulled the static cache while the request was in flight, hence
				// the check.
				if (null != mImageCache) {
					mImageCache.saveBitmap(response, name);
				}
			}
		}, readWidth, readHeight, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			 @Override
			 public void onErrorResponse(VolleyError error) {
				 String name = MyFactory.getFilename(filename);
				 // Any failure, including a transient network error, adds the name to the list, so
				 // later calls fail without retrying.
				 mFileNotFound.add(name);
				 listen.onError(error.getMessage());
				 myLog('e', "[downloadImage] fail, not find " + name);
			 }
		});
		// Also lets Volley's own HTTP cache serve repeat requests.
		request.setShouldCache(true);
		addToRequestQueue(request);
	}
	
	/**
	 * Saves the file named filename from the resource server to path through a queued FileRequest;
	 * success reports the saved file's path as a string.
	 */
	public void downloadIntroductionFile(String path, String filename,
			final DownloadFileRequest.DownLoadListener listener) {
		String url;
		
		url = SERVER_RES;
		url += "?" + KEY_NAME + filename;

		// Unlike myJsonObjectRequest, the URL is built before the connectivity check, but nothing
		// is sent when offline.
		if (!MyFactory.checkNetworkConnection(mContext)) {
			listener.onError("network not connect");
			return;
		}
		myLog('i', "[downloadSoundFile] " + url);
		FileRequest request = new FileRequest(url, path, new Response.Listener<File>() {
			@Override
			public void onResponse(File response) {//File是成功下载返回的文件
				listener.onResult(response.toString());
				myLog('i', "[downloadSoundFile] success " + response.getPath());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errMsg = error.getMessage();
				listener.onError(errMsg);
				myLog('e', "[downloadSoundFile] fail, " +path);
			}
		});
		request.setShouldCache(true);
		addToRequestQueue(request);
	}
	
	/**
	 * Builds the URL like downloadImage, then hands it to DownloadFileRequest, which is created
	 * here but never added to this class's queue. cancel() does not reach it, and no connectivity
	 * check is made.
	 */
	public void downloadZipFile(String path, String filename, final DownloadFileRequest.DownLoadListener listener) {
		String url;
		if (filename.contains("http:")) {
			url = filename;
		}else{
			url = SERVER_RES;
			url += "?" + KEY_NAME + filename;
		}
		myLog('i', "[downloadZipFile] " + url);
		new DownloadFileRequest(url, path, listener); 

	}
	
	/**
	 * Posts the file at filename as the "userfile" multipart field, with action, type and the
	 * static access token in the query string.
	 */
	public void upLoadFile(int type, String filename, final UrlListener listen) {
		String url = SERVER_RES;
		url += "?" + KEY_ACTION + VALUE_UPLOAD;
		String str = "";
		switch (type) {
		case FILE_TYPE_IMAGE:
			str = VALUE_IMAGE;
			break;
		case FILE_TYPE_AUDIO:
			str = VALUE_AUDIO;
			break;
		case FILE_TYPE_ZIP:
			str = VALUE_ZIP;
			break;
		// An unknown type leaves str empty, so the URL carries "type=" with no value.
		default:
			break;
		}
		url += "&" + KEY_TYPE + str;
		url += "&" + KEY_TOKEN + mAccessToken ;
		RequestParams params = new RequestParams();
		try {
			// Any exception while attaching the file is reported as "file no found" and nothing is
			// queued.
			params.put("userfile", new File(filename));
		}catch(Exception e) {
			listen.onError("file no found");
			return;
		}
				
		UploadFileRequest request = new UploadFileRequest(url, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listen.onResult(response);
				myLog('i', "[upLoadFile] response = " + response.toString());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errMsg = error.getMessage();
				listen.onError(errMsg);
			}
		});
		addToRequestQueue(request);
	}
	
	/**
	 * Default id, replaced by the package name in the constructor; getSn appends it to every sn
	 * and its MD5 is the checkstr for anonymous calls.
	 */
	private static String APPID = "cn.dorvemex.feverenglish";
	private static String APPSEC = "YOUR_APP_SECRET";
	/**
	 * Sent as the HTTP User-Agent by the client built in the constructor.
	 */
	public static	final String DEVICE_MODE = Build.MODEL;
	
	/**
	 * Account service endpoints used by the login, registration and profile methods below.
	 */
	public static String USER_URL = "https://login.example/index.php";
	public static String REGISTER_BY_MOBILE_URL = "https://members.example/mobile/register";
	public static String SEND_MESSAGE_URL = "https://members.example/mobile/verify";
	public static String ACCOUNT_STATUS_URL = "https://members.example/member/status";
	public static String RESET_PASSWORD_BY_MOBILE = "https://members.example/mobile/resetpwd";
	public static String BIND_MOBILE_URL = "https://members.example/mobile/rebind";
	public static String CHECK_TOKEN_URL = "https://members.example/token/check";
	
	/**
	 * Endpoints used by loginApp and logoutApp.
	 */
	public static String APP_USER_LOGIN_URL = "http://srv.example/englishsquare//user.php/login";
	public static String APP_USER_LOGOUT_URL = "http://srv.example/englishsquare//englishsquare/user.php/logout";
	
	/**
	 * Concatenates uid, the current Unix time in seconds, the MD5 of time + APPSEC + checkstr, and
	 * APPID. For uid "00000000" and time t, the result is "00000000" + t + digest + APPID, so it
	 * changes every second.
	 */
	public  String getSn(String uid, String checkstr) {
		long time = System.currentTimeMillis() / 1000;
		return  uid+time+UsersUtil.stringToMD5(time+APPSEC+checkstr)+APPID;
	}
	
	/**
	 * Appends each entry as "&name=value" in insertion order, which is why callers pass a
	 * LinkedHashMap. Values go through String.valueOf and are not URL-encoded.
	 */
	public static  String MakeURL(String p_url,LinkedHashMap<String, Object> params)
	{
	    StringBuilder url = new StringBuilder(p_url);
	    // For example, "base" with {intent=index, action=login} becomes
	    // "base?&intent=index&action=login", and the final replace turns it into
	    // "base?intent=index&action=login". An empty map leaves "base?".
	    if (url.indexOf("?") < 0)  url.append('?');
	    // If p_url already holds a query, entries simply extend it with "&", and no "?&" appears.
	    for (String name : params.keySet()) 
	    {
	        url.append('&');
	        url.append(name);
	        url.append('=');
	        url.append(String.valueOf(params.get(name)));
	    }
	    // Removes the "&" placed right after "?" by the first loop pass.
	    return url.toString().replace("?&", "?");
	}
	
	/**
	 * Hashes the plain password with MD5 before posting it, while the intent and action go in the
	 * query string.
	 */
	public  void logIn(String username, String psw,  UrlListener listen) {
		String url = MakeURL(USER_URL, new LinkedHashMap<String, Object>() {
			{
				put("intent", "index");
				put("action", "login");
			}
		});
		String md5 = UsersUtil.stringToMD5(psw);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", md5);
		
		myStringRequest(url, params, listen,null);
	}
	
	/**
	 * Posts the password exactly as given, unlike logIn, which hashes it. The token is added only
	 * when non-null and the uid only when non-zero.
	 */
	public  void userLoginEncrypted(String username, String password,String access_token,
			int uid, UrlListener listener) {
		final String APP_LOGIN_URL = MakeURL(USER_URL,new LinkedHashMap<String, Object>(){{
			put("intent","index");
			put("action","login");
		}});
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		if(access_token !=null){
			params.put("access_token", access_token);
		}
		if(uid!=0){
			params.put("uid",uid+"");
		}
		
		myStringRequest(APP_LOGIN_URL, params, listener, null);
	}
	
	/**
	 * Posts the registration form; the captcha_id and captcha values become the serial and verify
	 * fields.
	 */
	public void userRegisterByMobile(String account, String psw,String captcha,String captcha_id, UrlListener listen) {

		
		String _password = UsersUtil.stringToMD5(psw);
		// Calls made before login use the fixed uid "00000000" and the MD5 of APPID as the check
		// string.
		String _sn        = getSn("00000000", UsersUtil.stringToMD5(APPID));
		
		// An empty map only adds a trailing "?", so every field travels in the POST body.
		String url = MakeURL(REGISTER_BY_MOBILE_URL,new LinkedHashMap<String, Object>(){});	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sn", _sn);
		params.put("username", account);
		// The same account value is sent as both username and mobile.
		params.put("mobile", account);
		params.put("password", _password);
		params.put("serial", captcha_id);
		params.put("verify", captcha);
		
       myStringRequest(url, params, listen, null);
	}
	
	public void getIdentifyMsg(String username, int type, UrlListener listen) {
		String _sn        = getSn("00000000", UsersUtil.stringToMD5(APPID));

		// Everything travels in the query string; type is an int, so MakeURL writes its decimal
		// form.
		String url = MakeURL(SEND_MESSAGE_URL,new LinkedHashMap<String, Object>(){
			{
				put("sn", _sn);
				put("mobile",username);
				put("type",type);
			}
		});
		// A POST with null params, since all fields are already in the URL.
		myStringRequest(url, null, listen, null);
	}
	
	/**
	 * The sn and username go in the query string, and the POST carries no form fields.
	 */
	public void usernameAvailable(String username,UrlListener listen) {
		String _sn        = getSn("00000000", UsersUtil.stringToMD5(APPID));
		String url = MakeURL(ACCOUNT_STATUS_URL,new LinkedHashMap<String, Object>(){
			{
				put("sn", _sn);
				put("username",username);
			}
		});
		myStringRequest(url, null, listen, null);
	}
	
	/**
	 * The new password is MD5-hashed here, and sn and the captcha values go in the POST body.
	 */
	public void resetPasswordByMobile(String username,String captcha_id,
			String captcha,String newpass,UrlListener listen) {
		
		String _sn        = getSn("00000000", UsersUtil.stringToMD5(APPID));
		String url = MakeURL(RESET_PASSWORD_BY_MOBILE,new LinkedHashMap<String, Object>(){});
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sn", _sn);
		params.put("mobile", username);
		params.put("serial", captcha_id);
		params.put("verify", captcha);
		params.put("password", UsersUtil.stringToMD5(newpass));
		
		myStringRequest(url, params, listen, null);
	}
	
	/**
	 * Posts the token together with a fresh anonymous sn, so the call must run within the server's
	 * time window for sn.
	 */
	public void checkToken(String  access_token,UrlListener listener) {
		String _sn = getSn("00000000", UsersUtil.stringToMD5(APPID));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sn", _sn);
		params.put("access_token",access_token);
		myStringRequest(CHECK_TOKEN_URL, params, listener, null);
	}
	
	/**
	 * uid and the token go into the query string in plain form.
	 */
	public  void fetchUserInfo(int uid,String access_token,UrlListener listener){
		String fetchInfoURL = MakeURL(USER_URL,new LinkedHashMap<String, Object>(){{
			put("intent","index");
			put("action","info");
			put("uid",uid);
			put("access_token",access_token);
		}});	
		myStringRequest(fetchInfoURL, null, listener, null);
	}
	
	/**
	 * Adds the stored access token to the caller's own map, so that map is changed by the call.
	 */
	public  void updateUserInfo(Map<String, String> params,UrlListener listener){
		if (!MyFactory.checkNetworkConnection(mContext)) {
			listener.onError(NOT_NETWORK);
			return;	
		}
		String updataURL = MakeURL(USER_URL,new LinkedHashMap<String, Object>(){{
			put("intent","index");
			put("action","modify");
		}});
		
		// Uses the token stored by UsersUtil, not the static mAccessToken set by setAccessToken.
		params.put("access_token", UsersUtil.getAccessToken(mContext));
		myStringRequest(updataURL, params, listener, null);
	}
	
	/**
	 * Writes sn and the stored token into the caller's map before posting it, and makes no
	 * connectivity check before the request.
	 */
	public void bindPhoneNumber(Map<String, String> params,UrlListener listener){
		String _sn  = getSn("00000000", UsersUtil.stringToMD5(APPID));
		params.put("sn", _sn);
		params.put("access_token",UsersUtil.getAccessToken(mContext));
		myStringRequest(BIND_MOBILE_URL, params, listener, null);
	}
	
	/**
	 * The map is posted as is once it has a non-empty uid; logoutApp applies the same rule.
	 */
	public void loginApp(final Map<String, String> params, final UrlListener listener) {
		String uid = params.get("uid");
		if (TextUtils.isEmpty(uid)) {
			listener.onError(PARAMS_ERROR);
		} else {
			myStringRequest(APP_USER_LOGIN_URL, params, listener, null);
		}
	}
	
	public void logoutApp(final Map<String, String> params, final UrlListener listener) {
		String uid = params.get("uid");
		if (TextUtils.isEmpty(uid)) {
			listener.onError(PARAMS_ERROR);
		} else {
			myStringRequest(APP_USER_LOGOUT_URL, params, listener, null);
		}
	}
	
	/**
	 * Login here means validating an existing token through checkToken; with an empty token
	 * nothing is sent and the listener is never called.
	 */
	public void userLogin(UrlListener listener,String access_token ) {
		if (!TextUtils.isEmpty(access_token)) {
			checkToken(access_token, listener);
		}
	}
	
	/**
	 * Does nothing when no uid is stored.
	 */
	public void userLogout(UrlListener listener) {
		String uid = UsersUtil.getUid(mContext);
		if (!TextUtils.isEmpty(uid)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			logoutApp(params, listener);
			// Local user data is cleared and the login screen opened right after the logout
			// request is queued, without waiting for its reply.
			UsersUtil.cleanUserInfo(mContext);
			UsersUtil.gotoLogin(mContext);
		}
	}
	
	/**
	 * Fetches system messages, with date passed as given.
	 */
	public void getSysMessage(String date, final UrlListener listen) {
		String url = SERVER_DB + ACTION_SYS_MESSAGE;
		url += "?" + KEY_DATE + date;
		myJsonObjectRequest(url, listen, null);
	}
	
	/**
	 * The score is sent as a GET parameter and identifies no user in the URL.
	 */
	public void updateScore(int score, final UrlListener listen) {
		String url = SERVER_DB + ACTION_UPDATE_SCORE;
		url += "?" + KEY_SCORE + score;
		myJsonObjectRequest(url, listen, null);
	}

}
