/*
 * Shows the app's prompts: tip dialogs picked by an integer code, a spinner dialog, and short
 * toasts. Each kind keeps one static instance, so a new prompt replaces the old one. MyDialog.show
 * looks the code up in msgList and builds a TipsDialog with its message, image and buttons,
 * passing button taps to a DialogBtnClickListener. For auto-dismiss entries it schedules a Timer
 * task that posts to a Handler created when the class loads, and that Handler dismisses the
 * dialog. MyToast maps its codes to strings in msgStrs in the same way.
 */
package cn.dorvemex.feverenglish.tips;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import cn.dorvemex.feverenglish.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 提示框接口
 */
public class Tips {
	/**
	 * 自定义Dialog提示
	 */
	public static class MyDialog {
		/**
		 * The dialog shown most recently; each show replaces it, and both close() and the timer's
		 * Handler dismiss whatever it holds at that moment.
		 */
		private static TipsDialog mCtDialog;
		private static Handler mHandler;
		/**
		 * Pending auto-dismiss timer; a cancelled Timer cannot schedule again, so it is set to
		 * null after cancel and recreated when needed.
		 */
		private static Timer mTimer = new Timer();
		/**
		 * Set only by the two show overloads that take a listener; the overload without one leaves
		 * the stored value unchanged.
		 */
		private static DialogDismissListener mDismissListener = null;
		
		static {
			// A Handler built without a Looper binds to the thread that runs this static
			// initializer; the TimerTask runs on the Timer's own thread, so it posts here instead
			// of touching the dialog directly.
			mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) {
					// This dismisses the current dialog: a new dialog cancels the timer of the one
					// before. Timed dialogs are touch-cancelable, so its dismiss listener tells
					// mDismissListener, once.
					mCtDialog.dismiss();
				}	
			};
		}
		
		/**
		 * Each code equals its entry's position in msgList, so a new code needs a matching entry
		 * at that index.
		 */
		public static final int DIALOG_NO_REGISTER = 1; 	// 未注册
		public static final int DIALOG_NO_BOOK = 2; 		// 没找到课本
		public static final int DIALOG_CHAPTER_START_ONE = 3; // 前景再启动一次
		public static final int DIALOG_CHAPTER_START_TWO = 4; // 前景再启动
		public static final int DIALOG_RECITE_START_ONE = 5; // 前景再启动
		public static final int DIALOG_RECITE_START_TWO = 6; // 前景再启动
		public static final int DIALOG_RECITE_WRONG_ONE = 7; // 前景背另外
		public static final int DIALOG_RECITE_WRONG_TWO = 8; // 前景背提示
		public static final int DIALOG_GRADE_EXCELLENT_ONE = 9; // 优秀 鼓励你
		public static final int DIALOG_GRADE_EXCELLENT_TWO = 10; // 优秀 提升你
		public static final int DIALOG_GRADE_EXCELLENT_THEE = 11; // 优秀 打印
		public static final int DIALOG_GRADE_BAD_ONE = 12; // 差 再背一次
		public static final int DIALOG_GRADE_BAD_TWO = 13; // 差 打印
		public static final int DIALOG_GRADE_BAD_THREE = 14; // 差
		public static final int DIALOG_UPDATE = 15;	// 更新
		public static final int DIALOG_WAIT_BOOKS = 16; // 没有书更新了
		public static final int DIALOG_WAIT_NOResult = 17; // 网络异常，评分失败
		public static final int DIALOG_WeiXin_NotInstall = 18; // 微信未安装
		
		
		/**
		 * Describes one dialog: text, an image resource (0 for none), button labels (null for no
		 * button), and the two flags.
		 */
		private static class DialogConfig {
			private String mMsg = null;
			private int mImgRes = 0;
			private String mPosBtnText = null;
			private String mNegBtnText = null;
			private boolean mCancelTouchOutside = false;  //按对话框之外的区域使对话框dismiss
			private boolean mAutoDismiss = false;      //2秒后自动dismiss
			
			public DialogConfig(String msg, int imgRes, String posBtnText, String negBtnText, 
					boolean cancelTouchOutside, boolean autoDismiss)
			{
				mMsg = msg;
				mImgRes = imgRes;
				mPosBtnText = posBtnText;
				mNegBtnText = negBtnText;
				mCancelTouchOutside = cancelTouchOutside;
				mAutoDismiss = autoDismiss;
			}
			
			/**
			 * Short form with no buttons, touch-cancelable and auto-dismissing; e.g. code 2 shows
			 * its text and image and closes itself after 2000 ms.
			 */
			public DialogConfig(String msg, int imgRes) {
				this(msg, imgRes, null, null, true, true);
			}
			
			public String getmMsg() {
				return mMsg;
			}
			
			public int getmImgRes() {
				return mImgRes;
			}
			
			public String getmPosBtnText() {
				return mPosBtnText;
			}
			
			public String getmNegBtnText() {
				return mNegBtnText;
			}
			
			public boolean getCancelTouchOutside() {
				return mCancelTouchOutside;
			}
			
			public boolean getAutoDismiss() {
				return mAutoDismiss;
			}
		}
		
		/**
		 * Position 0 is a placeholder; msgList reads positions 1 to 18.
		 */
		private static String[] contentStrs = { "保留信息", "此号码未注册，是否注册", "不好意思，没有发现你需要的课本",
			    "准备好了吗？我们要开始啦~", "认真听喔！我们要开始啦！", "现在到你背书了喔！", 
				"到你烧书了喔~",
				"有句子背错了喔,来纠正它吧~", 
				"咦？出错了喔，再来一次吧",
				"Hi！做的不错喔！",
				"哎呦~不错喔",
				"顶呱呱的你太帅了~", "下次要加油喔！", "继续努力~你行的！",
				"还有很大的进步空间喔",
				"程序版本太低，请更新程序",
				"没有了，请期待更多的课本吧！",
				"网络异常,评分失败",
				"微信未安装"
				};
		
		/**
		 * Position i holds the config for code i; only codes 1, 15 and 17 have buttons, and only
		 * those three neither auto-dismiss nor cancel on an outside touch.
		 */
		private static DialogConfig msgList[] = {
			null,									// 0 
			new DialogConfig(contentStrs[1], 0 ,"是", "否", false, false),	// 1 是否注册 
			new DialogConfig(contentStrs[2], R.drawable.tips_dialog_p1), // 2 无书 		
			new DialogConfig(contentStrs[3], R.drawable.tips_dialog_p4), // 3 前景再启动	
			new DialogConfig(contentStrs[4], R.drawable.tips_dialog_p4), // 4 前景再启动	
			new DialogConfig(contentStrs[5], R.drawable.tips_dialog_p4), // 5 前景再启动	
			new DialogConfig(contentStrs[6], R.drawable.tips_dialog_p4), // 6 前景再启动	
			new DialogConfig(contentStrs[7], R.drawable.tips_dialog_p4), // 7 前景背另外
			new DialogConfig(contentStrs[8], R.drawable.tips_dialog_p4), // 8 前景背提示	
			new DialogConfig(contentStrs[9], 0), 				// 9 优秀，鼓励你	
			new DialogConfig(contentStrs[10], 0), 			// 10 优秀，提升你	
			new DialogConfig(contentStrs[11], 0), 			// 11 优秀，打印	
			new DialogConfig(contentStrs[12], 0), 			// 12 差，再背一次	
			new DialogConfig(contentStrs[13], 0), 			// 13 差，打印	
			new DialogConfig(contentStrs[14], 0), 			// 14 差，打印	
			new DialogConfig(contentStrs[15], 0, "确定", null, false, false),	// 15 程序版本太低
			new DialogConfig(contentStrs[16], R.drawable.tips_dialog_p4), // 16 没有课本
			new DialogConfig(contentStrs[17], R.drawable.tips_dialog_p1, "再录一次", "取消", false, false), //网络异常
			new DialogConfig(contentStrs[18], 0), 			// 18 微信未安装
			};
		
		/**
		 * Stores the dismiss listener and then delegates; the listener is called only when a
		 * touch-cancelable (short-form) dialog is dismissed.
		 */
		public static void show(Context context, final int content, final DialogBtnClickListener dialogBtnClickListenner, final DialogDismissListener dismissListener) {
			mDismissListener = dismissListener;
			show(context, dialogBtnClickListenner, content);
		}
		
		/**
		 * Same as above with no button listener, so any buttons get empty handlers.
		 */
		public static void show(Context context, final int content, final DialogDismissListener dismissListener) {
			mDismissListener = dismissListener;
			show(context, null, content);
		}
		
		public static void show(Context context, final DialogBtnClickListener dialogBtnClickListenner, final int content) {
			// Codes outside the table return without showing anything.
			if(content < 0 || content >= msgList.length) return;
			// Only one dialog is kept on screen; the previous one is dismissed before the new one
			// is built. Its dismiss hook and timer go with it, so they touch neither the new
			// listener nor the new dialog.
			if(mCtDialog != null) {
				mCtDialog.setOnDismissListener(null);
				mCtDialog.dismiss();
			}
			if(mTimer != null) {
				// After cancel the timer cannot be reused, so null makes the auto-dismiss branch
				// build a fresh one.
				mTimer.cancel();
				mTimer = null;
			}
			
			TipsDialog.Builder builder = new TipsDialog.Builder(context);
			if(msgList[content].getmMsg() != null) {
				builder.setMessage(msgList[content].getmMsg());
			} 
			
			if(msgList[content].getmImgRes() != 0) {
				builder.setImage(msgList[content].getmImgRes());
			}
			
			if(msgList[content].getmPosBtnText() != null) {
				// With no button listener the button is still added with an empty handler, so an
				// entry with a label always shows that button.
				if(dialogBtnClickListenner != null)
				builder.setPositiveButton(msgList[content].getmPosBtnText(), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialogBtnClickListenner.ensureClick();
						}
				});
				else
					builder.setPositiveButton(msgList[content].getmPosBtnText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
					});
			}
				
			if(msgList[content].getmNegBtnText() != null) {
				if(dialogBtnClickListenner != null)
				builder.setNegativeButton(msgList[content].getmNegBtnText(), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialogBtnClickListenner.cancelClick();
						}
				});
				else
					builder.setNegativeButton(msgList[content].getmNegBtnText(), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
					});
			}
			// True only for short-form entries, the same ones that auto-dismiss.
			builder.setcancelTouchOutside(msgList[content].getCancelTouchOutside());
			
			// Worked case, code 3: a new Timer fires after 2000 ms and sends message 0, and the
			// Handler then dismisses whatever mCtDialog holds.
			if(msgList[content].getAutoDismiss()) {
				if(mTimer != null) {
					mTimer.schedule(new TimerTask() {
						public void run() {
							mHandler.sendEmptyMessage(0);
						}
					}, AUTODISMISS_TIME);	
				} else {
					// Reached on every auto-dismiss call, because the steps above leave mTimer
					// null.
					mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						public void run() {
							mHandler.sendEmptyMessage(0);
						}
					}, AUTODISMISS_TIME);
				}
			}
			// Assigned right after the timer is scheduled and well before the 2000 ms delay ends,
			// so the Handler finds this dialog.
			mCtDialog = builder.create();
			mCtDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{	
				// For codes 1, 15 and 17 the flag is false, so their dismissal neither touches the
				// timer nor calls mDismissListener.
				public void onDismiss(DialogInterface dialog) {
					if(msgList[content].getCancelTouchOutside()) {	//可触摸取消的对话框消失时，停止计时并通知监听
						if(mTimer != null) {
							mTimer.cancel();
							mTimer = null;
						}
						if(mDismissListener != null) mDismissListener.dismiss();	
					}
				}
			}
			);
			mCtDialog.show();
		}
		
		/**
		 * For a touch-cancelable dialog this also runs its dismiss listener, which cancels the
		 * timer and notifies mDismissListener.
		 */
		public static void close() {
			if(mCtDialog != null) mCtDialog.dismiss();
		}
		
		/**
		 * Delay in milliseconds between showing an auto-dismiss dialog and its dismissal.
		 */
		private static final int AUTODISMISS_TIME = 2000; 	//2000ms = 2s
	}
	
	/**
	 * 自定义进度对话框
	 */	
	public static class MyProgress
	{
		private static TipsDialog mCtDialog;
		
		public static void show(Context context) {
			// Replaces any spinner already shown; it has no timer or listener, so it stays until
			// close() or another show.
			if(mCtDialog != null) mCtDialog.dismiss();
			
			TipsDialog.Builder builder = new TipsDialog.Builder(context);
			// Inflated with no parent and handed to the builder as the whole dialog content.
			View v =((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tips_progress_layout, null);
			builder.setContentView(v);
			mCtDialog = builder.create();
			mCtDialog.show();
		}
		
		public static void close() {
			if(mCtDialog != null) mCtDialog.dismiss();
		}

	} 
	
	/**
	 * 自定义Toast提示
	 */
	public static class MyToast {
		public static final int MSG_NO_NETWORK = 1; 	// 网络未连接
		public static final int MSG_CHECK_NETWORK = 2; 	// 网络无法连接，请检查网络设置
		public static final int MSG_LOGIN_FAIL = 3; 	// 登录失败，请稍后重试
		public static final int MSG_ACCOUNT_PASSWORD_WRONG = 4; // 密码或者账号错误
		public static final int MSG_VERIFY_WRONG = 5;	// 验证码错误
		public static final int MSG_INPUT_OVER_SIX = 6;	// 请输入6位以上的字符
		public static final int MSG_TRY_LOADING = 7; // 努力加载中...
		public static final int MSG_BAD_NETWORK = 8;   // 网络不太好..
		public static final int MSG_RECORDING = 9; 		// 系统君正努力聆听你的录音...
		public static final int MSG_PRINT_SCORE = 10; 		// 请稍等，成绩单在打印中...
		public static final int MSG_SAVE_SUCCESS = 11;		// 保存成功
		public static final int MSG_SAVE_FAIL = 12;			// 保存失败
		public static final int MSG_NO_RECITE = 13;			// 没有背书
		public static final int MSG_GET_PUBLISH_INFO = 14; 		// 获取出版社信息
		public static final int MSG_GET_BOOK_INFO = 15; 		// 获取书籍信息
		public static final int MSG_VOICE_EVALUATE_FAIL = 16;	// 语音评测失败
		public static final int MSG_GET_FAIL = 17; 				// 获取失败
		public static final int MSG_GET_SUCCESS = 18;			// 获取成功
		public static final int MSG_NoLASTFILE = 19; 			// 上次学习的文件不存在
		public static final int MSG_FILEERROR = 20; 			// 文件格式错误
		public static final int MSG_GET_SYSMSG_FAIL = 21; 			// 获取信息失败
		public static final int MSG_FILE_NOTFOUND = 22;			// 课本文件不存在，请重新选择课本
		public static final int MSG_CLICKBACK_AGAIN = 23;		// 再按一次退出程序
		public static final int MSG_NO_APPSTORE = 24;	// 未检测到任何应用市场
		public static final int MSG_NICKNAME_NULL = 25;	// 昵称不能为空


		/**
		 * The last toast shown, kept so the next show or cancel can remove it.
		 */
		private static Toast mToast;
		private static String[] msgStrs = {"保留信息", 
			"网络未连接", 
			"网络无法链接，请检查网络设置", 
			"登录失败，请稍后重试",
			"密码或账号错误",
			"验证码输入错误",
			"请输入6位以上的字符",
			"努力加载中...",
			"网络不给力...",
			"系统君正努力聆听你的录音...",
			"请稍等，成绩单在打印中...",
			"保存成功",
			"保存失败",
			"还没背书喔，马上去吧~",
			"获取出版社信息",
			"获取书本信息",
			"语音评测失败",
			"获取失败",
			"获取成功",
			"上次学习的文件不存在",
			"文件格式错误",
			"获取信息失败",
			"课本文件不存在，请重新选择课本",
			"再按一次退出程序",
			"未检测到任何应用市场",
			"昵称不能为空"
			};
		
		
		public static void show(Context context, int msg) {
			// Position 0 is a placeholder; out-of-range codes are ignored.
			if(msg < 0 || msg >= msgStrs.length) return;
			
			// Cancelling first lets a new message replace the current toast instead of waiting for
			// it to end.
			if(mToast != null ) mToast.cancel();
			
			// For example, code 23 shows "再按一次退出程序" for the short toast duration.
			mToast = Toast.makeText(context, msgStrs[msg], Toast.LENGTH_SHORT);
			mToast.show();
		}
		
		public static void cancel() {
			if(mToast != null) mToast.cancel();
		}
	}
	
	/*
	 * 其他提示
	 */
		public static class OtherTips{
			
			/**
			 * Fixed prompt texts used directly as strings rather than through a code table.
			 */
			public static final String TIP_SCAN_BAR_CODE = "请将扫描框对准书本条形码";
			
			public static final String TIP_NO_BOOK = "亲，没有你需要的课本喔!n去瞧瞧其他课本吧！";
			
			public static final String TIP_LOAD_FAIL = "加载失败，下拉刷新";
			
			public static final String TIP_GO_RECITE = "还没有作品，快去背书吧！";
	}
	
	/**
	 * Called when a touch-cancelable MyDialog is dismissed, whether by timeout, outside touch or
	 * close().
	 */
	public interface DialogDismissListener {
		public void dismiss();
	}
	
	/**
	 * ensureClick runs for the positive button and cancelClick for the negative one.
	 */
	public interface DialogBtnClickListener {
		public void ensureClick();
		public void cancelClick();
	}
}
