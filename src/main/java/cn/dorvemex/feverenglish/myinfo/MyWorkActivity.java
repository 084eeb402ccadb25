/*
 * Lists the current user's saved works from the local database in a swipe-to-delete list.
 * initListView queries the works, builds one row per work at the same index, and shows the empty
 * tip and returns early if there are none. Tapping a row checks that the book file exists, opens
 * it in the shared FileFactory, records it as the last opened file and section, and starts
 * ContentActivity with the dialog number, the work's directory and a work flag. Deleting a row
 * removes the list entry, the database record and the work's directory on disk.
 */
package cn.dorvemex.feverenglish.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvemex.data.DataInfo;
import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.book.ContentActivity;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.feverenglish.user.UserInfo;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.SoundFileCache;
import cn.dorvemex.myfile.FileFactory;

import com.open.circleImage.CircleImageView;
import com.open.listview.ListViewCompat;
import com.open.listview.SlideView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyWorkActivity extends Activity {

	private ListViewCompat mListView;
	private SlideAdapter adapter;
	private List<WorkItem> mWorkItems = new ArrayList<WorkItem>();
	/**
	 * The row that is currently slid open; opening another row shrinks it.
	 */
	private SlideView mLastSlideViewWithStatusOn;
    private MyDatabase database = null;
    /**
     * Index-aligned with mWorkItems; click and delete both use the list position as the index
     * here.
     */
    private ArrayList<DataInfo.WorkInfo> works = null;
    private String mUid = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywork);
		final View viewEsc = findViewById(R.id.tvBack);
		viewEsc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		initListView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initListView() {
		mListView = (ListViewCompat) findViewById(R.id.list);
		
        database = MyDatabase.getInstance(this);
        mUid = UsersUtil.getUserInfo(MyWorkActivity.this).mUid;
		// Without works, the early return below skips setting the adapter and the click listener,
		// so the list stays without an adapter.
		works = database.queryWorks(mUid);
        
		if (works != null && works.size()>=1) {
			findViewById(R.id.tvTip).setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tvTip).setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
			return;
		}
		for (int i = 0; i < works.size(); i++) {
			WorkItem item = new WorkItem();
			// The label joins "dialog" and the number, so dialog 3 shows "dialog3".
			item.type = "dialog" + works.get(i).dialog;
			item.time = getDateToString(works.get(i).time);
			item.text = works.get(i).name;
			mWorkItems.add(item);
		}
		adapter = new SlideAdapter();
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MySharedPreferences preferences = MySharedPreferences.getInstance(MyWorkActivity.this);
				FileFactory factory = FileFactory.getInstance();
			
				// Stored filenames are relative; they are prefixed with the app path only for this
				// existence check.
				String filename =  MyFactory.getApPath() + works.get(position).filename;
				File f = new File(filename);
				if(!f.exists() || !f.isFile()){
					Toast.makeText(MyWorkActivity.this,"没有此文件",Toast.LENGTH_SHORT).show();
					return;
				}
				// Reopens the shared FileFactory on this file; a failed header check stops here
				// with an error toast.
				boolean success = setBookInfo(works.get(position).filename);
				if(!success){
					Tips.MyToast.show(MyWorkActivity.this, Tips.MyToast.MSG_FILEERROR);
					return;
				}
				
				preferences.mSaveInfo.LastFilename = works.get(position).filename;
				preferences.mSaveInfo.LastAddr = works.get(position).sectAdr;
				
				// Applied to the file that setBookInfo just opened.
				factory.setSectAdr(works.get(position).sectAdr);
                String workpath = getWorkPath(works.get(position));
                //获得这个workInfo 的地址
                
				Intent intent = new Intent(MyWorkActivity.this, ContentActivity.class);
				intent.putExtra("position", works.get(position).dialog);
                intent.putExtra("workpath", workpath);
				intent.putExtra("work", true);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Removes the extension, asks SoundFileCache for entry 0's path and keeps everything up to and
	 * including the last slash, giving the directory. If getPath returns a/b/c.wav, the result is
	 * a/b/. A filename without '.' makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getWorkPath(DataInfo.WorkInfo workInfo){
		String filename = workInfo.filename;
		filename = filename.substring(0, filename.lastIndexOf('.'));
		String workpath = SoundFileCache.getPath(filename, workInfo.sectAdr, 0);
		return workpath.substring(0,workpath.lastIndexOf("/")+1);
	}
	
	/**
	 * Deletes the children depth-first and returns false at the first child that fails; otherwise
	 * returns the result of deleting the path itself.
	 */
	private boolean deleteWorkFile(String workPath){
		File workFile=new File(workPath);  
		if (workFile.isDirectory()) {
			String[] recordFile=workFile.list();  
	        for(int i=0;i<recordFile.length;i++){  
	        	boolean success = deleteWorkFile(workPath + "/" +recordFile[i]);
	        	if(!success)return false;
	        }  
		}
        return workFile.delete();
	}

	public class WorkItem extends ListViewCompat.BaseItem {
		public int icon;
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
			return mWorkItems.size();
		}

		public Object getItem(int position) {
			return mWorkItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			SlideView slideView = (SlideView) convertView;
			ViewHolder holder;

			if (slideView == null) {
				View itemView = mInflater.inflate(R.layout.work_listview_item,
						null);

				slideView = new SlideView(MyWorkActivity.this);
				slideView.setContentView(itemView);
				// Set once, when the view is created; recycled views keep it.
				slideView.setButtonTextSize(18);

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
				slideView.setTag(holder);
			} else {
				holder = (ViewHolder) slideView.getTag();
			}
			final WorkItem item = mWorkItems.get(position);
			item.slideView = slideView;
			item.slideView.shrink();
			// Every row shows the current user's avatar, read again on each bind.
			UserInfo userInfo = UsersUtil.getUserInfo(MyWorkActivity.this);
			MyFactory.setHeadBitmap(holder.icon, userInfo.mAvatar);
			holder.type.setText(item.type);
			holder.time.setText(item.time);
			holder.text.setText(item.text);

			holder.deleteHolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// mWorkItems shrinks first, but works still holds the entry at this position;
					// the database and file deletions must read it before works.remove, or they
					// would act on the next work.
					mWorkItems.remove(position);
					database.deleteWork(works.get(position));
					deleteWorkFile(getWorkPath(works.get(position)));
					works.remove(position);
					adapter.notifyDataSetChanged();
					
					// Shows the empty tip once the last row is removed.
					if (mWorkItems != null 
							&& mWorkItems.size() < 1) {
						findViewById(R.id.tvTip).setVisibility(
								View.VISIBLE);
						mListView.setVisibility(View.GONE);
					}else {
						findViewById(R.id.tvTip).setVisibility(
								View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
				}
			});

			return slideView;
		}

	}

	private static class ViewHolder {
		public CircleImageView icon;
		public TextView type;
		public TextView time;
		public TextView text;

		public ViewGroup deleteHolder;

		ViewHolder(View view) {
			icon = (CircleImageView) view.findViewById(R.id.icon);
			type = (TextView) view.findViewById(R.id.tvMsgType);
			time = (TextView) view.findViewById(R.id.tvMsgTime);
			text = (TextView) view.findViewById(R.id.tvMsgText);

			deleteHolder = ((SlideView) view).getHodler();
		}
	}

    private String getDateToString(long time) {  
        Date d = new Date(time);  
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");  
        return sf.format(d);  
    }

    /**
     * Opens the file in the shared FileFactory and, if its check passes, returns the "name" of the
     * module at adr, or "" otherwise; it always releases the factory before returning.
     */
    private String readModuleTitle(String filename, int adr){  
    	FileFactory factory = FileFactory.getInstance();
    	factory.open(filename);
    	String title = "";
	    if(factory.check()){
	    	factory.setSectAdr(adr);
	    	FileFactory.ModuleHead head = new FileFactory.ModuleHead();
	        JSONObject json = factory.getModuleJson(head);
	        title = json.optString("name");
	    }
	    factory.release();
	    return title;
    }

    /**
     * Releases any file the shared factory holds before opening this one, and returns the header
     * check result; the file is not released here, so the factory keeps it open after a successful
     * check.
     */
    private boolean setBookInfo(String filename){
        FileFactory factory = FileFactory.getInstance();
        factory.release();
    	factory.open(filename);
    	
        return factory.check();
    }
}
