/*
 * Shows the signed-in user's system messages in a swipe-to-delete list backed by the local
 * database. When a network is available, onCreate reads the last saved message date from a
 * preferences file named by the user id, shows the cached rows at once, then asks the server for
 * messages using that date. The callback stores new rows, saves the date and redraws. Offline,
 * only the database contents are shown. checkMsgFinished keeps the "no messages" tip hidden until
 * the server request has ended, so an empty cache does not show the tip before the answer arrives.
 */
package cn.dorvemex.feverenglish.myinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dorvemex.data.DataInfo;
import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;

import com.open.listview.ListViewCompat;
import com.open.listview.SlideView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends Activity {

    private ListViewCompat mListView;
    private SlideAdapter adapter;
    private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();
    /**
     * The row that is currently slid open; opening another row shrinks this one, so at most one
     * delete button shows at a time.
     */
    private SlideView mLastSlideViewWithStatusOn;

    /**
     * Holds the server's raw date value in seconds, as received and not multiplied, and defaults
     * to "0" when nothing has been stored yet.
     */
    private String mDate = null; // 最近一次系统消息时间
    /**
     * Static, so every instance shares it; showSysMsg replaces it with the database query, and its
     * positions must match mMessageItems because the delete handler removes the same index from
     * both.
     */
    private static ArrayList<DataInfo.MessageInfo> infos = new ArrayList<DataInfo.MessageInfo>();
    private MyDatabase db = null;
    /**
     * The preferences file is named by the user id, so each user keeps a separate last-message
     * date.
     */
    private SharedPreferences sysMsgSharedPreferences = null; // 本地保存时间
    private SharedPreferences.Editor editor = null;
    private final String DATE = "date";
    private String mUid = null;
	/**
	 * False while a server request is pending; showSysMsg shows the empty tip only when this is
	 * true.
	 */
	private boolean checkMsgFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        final View viewEsc = findViewById(R.id.tvBack);
        viewEsc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Must run before showSysMsg, which uses mListView and adapter.
        initListView();

        db = MyDatabase.getInstance(this);
        // The uid is needed before the preferences file is opened because it is that file's name.
        mUid = UsersUtil.getUserInfo(MessageActivity.this).mUid;
    
        if(MyFactory.checkNetworkConnection(MessageActivity.this)){
	        sysMsgSharedPreferences = getSharedPreferences(mUid, Context.MODE_PRIVATE);
	        editor = sysMsgSharedPreferences.edit();
	        mDate = sysMsgSharedPreferences.getString(DATE, "0");
	        
	        checkMsgFinished = false;
	        // Draws the cached rows right away; with checkMsgFinished false, an empty cache leaves
	        // the tip hidden for now.
	        showSysMsg(mUid);
	        
	        saveSysMsg(mDate); // 从服务器端保存系统消息
        } else {
        	// No request will follow, so the empty tip may be shown immediately.
        	checkMsgFinished = true;
        	showSysMsg(mUid);
        	Tips.MyToast.show(MessageActivity.this, Tips.MyToast.MSG_NO_NETWORK);
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    private void initListView() {
        mListView = (ListViewCompat) findViewById(R.id.list);

        adapter = new SlideAdapter();
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            }
        });
    }

    // 请求系统消息
    private void saveSysMsg(String date) {
    	// Sends the stored date to the server; every path through the callback closes the progress
    	// dialog and ends with showSysMsg, so the list is always redrawn from the database.
    	Tips.MyProgress.show(this);
        Log.i("MessageActivity", "[getSysMessage]");
        MyUrlConnection connect = MyUrlConnection.getInstance(MessageActivity.this);
        connect.getSysMessage(date, new MyUrlConnection.UrlListener() {
            public void onResult(Object result) {
            	Tips.MyProgress.close();
                Log.i("MessageActivity", "[getSysMessage]" + result.toString());
                JSONObject response = (JSONObject) result;
                JSONArray array = response.optJSONArray("data"); //消息数组
                // A missing or empty "data" array skips storing and only redraws.
                if (array != null && array.length() > 0) {
                	int num = array.length(); //收到消息数量
                	for (int n = 0; n < num; n++) {
                        int id = array.optJSONObject(n).optInt("id");
                        int type = array.optJSONObject(n).optInt("type");
                        // The server sends seconds; Date needs milliseconds, so 1500000000 becomes
                        // 1500000000000.
                        long date = array.optJSONObject(n).optLong("date") * 1000;
                        String content = array.optJSONObject(n).optString("content");
                        
                        DataInfo.MessageInfo info = new DataInfo.MessageInfo();
                        info.id = id;
                        info.type = type;
                        info.time = date;
                        info.msg = content;
                        info.uid = mUid;
                        
                        infos.add(info);
                	}
                	if (num > 0) {
	                	try {
	                		db.insertMessage(infos);
	                		
	                		//long系统消息时间存储
	                		mDate = Long.toString(array.optJSONObject(0).optLong("date")); 
	                		editor.putString(DATE, mDate);
	                		editor.commit();
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
                	}
                	
                	checkMsgFinished = true;
                	showSysMsg(mUid);
                } else {
                	checkMsgFinished = true;
                	showSysMsg(mUid);
                }
            }

            public void onError(String msg) {
            	Tips.MyProgress.close();
                Tips.MyToast.show(MessageActivity.this, Tips.MyToast.MSG_GET_SYSMSG_FAIL);

            	// A failed request still counts as finished, so an empty database now shows the
            	// tip.
            	checkMsgFinished = true;
            	showSysMsg(mUid); //显示数据库内消息
            }
        });
    }

    // 显示系统消息
    private void showSysMsg(String uid) {
        if (mMessageItems != null) {
            mMessageItems.clear();
        }
        // Replaces infos with a fresh query; the loop below builds mMessageItems in the same
        // order, keeping the indexes aligned.
        infos = db.queryMessages(uid); 
        if (infos != null && infos.size()>=1) {
        	findViewById(R.id.tvTip).setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            int num = infos.size(); 
            for (int i = 0; i < num; i++) {
                MessageItem item = new MessageItem();
                // Only type 1 gets a label; any other type leaves item.type null.
                if (infos.get(i).type == 1)
                    item.type = "系统信息";
                item.time = getFormatDate(infos.get(i).time);
                System.out.println("item.time：" + item.time);
                item.text = infos.get(i).msg;
                mMessageItems.add(item);
            }
            adapter.notifyDataSetChanged();
        } else {
        	// An empty result while the request is still pending leaves the visibility unchanged.
        	if(checkMsgFinished){
	        	findViewById(R.id.tvTip).setVisibility(View.VISIBLE);
	            mListView.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * Formats a millisecond timestamp as yyyy-MM-dd in the device's default time zone; for
     * example, 0 gives 1970-01-01 under UTC.
     */
    private String getFormatDate(long date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date(date);
        return dateFormat.format(d);
    }

    /**
     * Display strings for one row; the inherited slideView field is set by getView when the row is
     * bound.
     */
    public class MessageItem extends ListViewCompat.BaseItem {
        public String type;
        public String time;
        public String text;
    }

    private class SlideAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        SlideAdapter() {
            super();
            mInflater = getLayoutInflater();
        }

        public int getCount() {
            return mMessageItems.size();
        }

        public Object getItem(int position) {
            return mMessageItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // convertView is either a recycled SlideView created below or null.
            SlideView slideView = (SlideView) convertView;
            ViewHolder holder;

            if (slideView == null) {
                View itemView = mInflater.inflate(
                        R.layout.message_listview_item, null);

                slideView = new SlideView(MessageActivity.this);
                slideView.setContentView(itemView);

                holder = new ViewHolder(slideView);
                slideView.setOnSlideListener(new SlideView.OnSlideListener() {

                    public void onSlide(View view, int status) {
                        if (mLastSlideViewWithStatusOn != null
                                && mLastSlideViewWithStatusOn != view) {
                            mLastSlideViewWithStatusOn.shrink();
                        }

                        if (status == SlideView.OnSlideListener.SLIDE_STATUS_ON) {
                            mLastSlideViewWithStatusOn = (SlideView) view;
                        }
                    }
                });
                // The holder travels with the view, so recycled rows skip the findViewById
                // lookups.
                slideView.setTag(holder);
            } else {
                holder = (ViewHolder) slideView.getTag();
            }
            final MessageItem item = mMessageItems.get(position);
            item.slideView = slideView;
            // A recycled view may still be slid open, so every bound row starts closed.
            item.slideView.shrink();

            holder.type.setText(item.type);
            holder.time.setText(item.time);
            holder.text.setText(item.text);

            // Rebound on every getView call so that the captured position matches the row
            // currently shown.
            holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mMessageItems.remove(position);
                    // infos.remove returns the removed MessageInfo, which is passed to
                    // deleteMessage; both lists lose the same index to stay aligned.
                    db.deleteMessage(infos.remove(position)); // 同时在数据库内删除
                    adapter.notifyDataSetChanged();

                    // Switches to the empty tip once the last row is deleted.
                    if (mMessageItems != null
                            && mMessageItems.size() >= 1) {
                        findViewById(R.id.tvTip).setVisibility(
                                View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.tvTip).setVisibility(
                                View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }
                }
            });
            slideView.setButtonTextSize(18);
            return slideView;
        }

    }

    private static class ViewHolder {
        public TextView type;
        public TextView time;
        public TextView text;

        public ViewGroup deleteHolder;

        ViewHolder(View view) {
            type = (TextView) view.findViewById(R.id.tvMsgType);
            time = (TextView) view.findViewById(R.id.tvMsgTime);
            text = (TextView) view.findViewById(R.id.tvMsgText);

            // getHodler returns the container holding the slide-out delete button.
            deleteHolder = ((SlideView) view).getHodler();
        }
    }

}
