/*
 * Shows the book's units as a grid, where each cell has a score badge and a three-step length
 * indicator, and opens ContentActivity for the tapped unit. onCreate first makes sure
 * MySharedPreferences holds a score string. If mScoreFromHttp is empty, it fetches the record for
 * the current bookId over HTTP behind a progress dialog. Either way it then calls LoadInfo, which
 * reads unit addresses from FileFactory's catalog JSON, fills Scroes through makeScores and
 * installs GridAdapter. A tap stores the chosen section in FileFactory and in the saved info
 * before starting the content screen.
 */
package cn.dorvemex.feverenglish.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.myfile.FileFactory;

import com.baidu.mobstat.StatService;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogActivity extends Activity {
	private static final String TAG = "CatalogActivity";
	
	private LayoutInflater mInflater = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog);
		
		View viewEsc = findViewById(R.id.tvBack);
		viewEsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CatalogActivity.this.finish();
			}
		});
		
		Log.i(TAG, "[onCreate]");
		
		MySharedPreferences sp = MySharedPreferences.getInstance(this);
		Log.i(TAG, "mScoreFromHttp:" + sp.mSaveInfo.mScoreFromHttp);
		// An empty string means no scores are cached yet. The grid is only built after the request
		// answers, whether it succeeds or fails.
		if(sp.mSaveInfo.mScoreFromHttp.isEmpty()) {
			Tips.MyProgress.show(this);
			
			MyUrlConnection urlCon = MyUrlConnection.getInstance(this);
			urlCon.getReciteInfo(""+sp.mSaveInfo.bookId, new MyUrlConnection.UrlListener(){
				@Override
				public void onResult(Object data) {
					Log.i(TAG, "getReciteInfo -- onResult " + data.toString());
					Tips.MyProgress.close();
					// optString gives an empty string, not null, when "record" is absent. An empty
					// value is later replaced by all-'0' scores in makeScores.
					String Recite = ((JSONObject) data).optString("record");
					if(Recite != null) {						
						MySharedPreferences sp = MySharedPreferences.getInstance(CatalogActivity.this);
						sp.mSaveInfo.mScoreFromHttp = Recite;
					}
					else {
						Log.i(TAG,"no Recite Info 11!");
					}
				
					LoadInfo();
				}
				@Override
				public void onError(String result) {
					Log.i(TAG, "getReciteInfo -- onError " + result);
					Tips.MyProgress.close();
					// The grid is still built on error. makeScores then falls back to zero scores.
					LoadInfo();
				}});
			
		}else{
			LoadInfo();
		}
    }
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		GridView gridView = (GridView) findViewById(R.id.gridCatalog);
		// The adapter is null until LoadInfo has run, for example while the first HTTP request is
		// still pending. When it exists, the cells are redrawn from the current Scroes string.
		GridAdapter adapter = (GridAdapter) gridView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		StatService.onResume(this);
	}  
	
	@Override
	public void onPause( ) {
	    super.onPause();
		StatService.onPause(this);
	}
	private void LoadInfo() {
		FileFactory fileFac = FileFactory.getInstance();
		JSONObject catalog = fileFac.getCatalogJson();//获取目录结构
		JSONArray uints = (JSONArray) catalog.opt("uints");//获取单元目录
		JSONArray hls;
		// Only the first entry of each unit's "hls" array is used as its address, and units with
		// an empty "hls" are skipped. Grid positions therefore index the compacted arrays. For
		// example, hls arrays [5,6], [] and [9] give adrs {5, 9} and two cells.
		int num = uints.length();
		int[] dirAdrs = new int[num];
		int reallNum = 0;
		for (int i = 0; i < num; i++) {//获取单元数
			hls = (JSONArray) (((JSONObject) (uints.opt(i))).opt("hls"));
			if (hls.length() > 0)
				dirAdrs[reallNum++] = hls.optInt(0);
		}
		final int[] adrs = new int[reallNum];
		final int[] levels = new int[reallNum];
		for (int i = 0; i < reallNum; i++) {//保存单元目录地址
			adrs[i] = dirAdrs[i];
			// levels holds each unit's content length, which the adapter maps to lit bars.
			levels[i] = fileFac.getContentLength(adrs[i]);
		}
		Log.i(TAG, "  num is: " + reallNum);
		// This must run before the adapter draws anything, because getView reads Scroes by
		// position.
		makeScores(reallNum);//生成分数条
		mInflater = LayoutInflater.from(this);
		GridView gridView = (GridView) findViewById(R.id.gridCatalog);
		GridAdapter adapter = new GridAdapter(adrs, levels);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Log.i("onItemClick", "position=" + position + ", hls=" + adrs[position]);
				FileFactory fileFac = FileFactory.getInstance();
				// The section is set before getSectAdr and getFilename are read, so the saved last
				// address and file name belong to the tapped unit.
				fileFac.setSectAdr(adrs[position]);
				MySharedPreferences sp = MySharedPreferences.getInstance(CatalogActivity.this);
				sp.mSaveInfo.position = position;
				sp.mSaveInfo.LastAddr = fileFac.getSectAdr();
				sp.mSaveInfo.LastFilename = fileFac.getFilename();
				sp.mSaveInfo.LastBookId = sp.mSaveInfo.bookId;
				sp.mSaveInfo.filename = sp.mSaveInfo.LastFilename;
				Log.i("onItemClick", "LastFilename is" + sp.mSaveInfo.LastFilename);
				Intent intent = new Intent(CatalogActivity.this, ContentActivity.class);				
				intent.putExtra("position", position);
				startActivity(intent);					
			}
		});

	}
	
	/**
	 * Builds Scroes, one character per unit. With nothing cached it makes '0' for each unit, so 3
	 * units give "000". A fetched string is copied as it is.
	 */
	private void makeScores(int sectnum) {
		MySharedPreferences sp = MySharedPreferences.getInstance(this);
		if (sp.mSaveInfo.mScoreFromHttp.isEmpty()) {
			char[] scores = new char[sectnum];
			for (int i = 0; i < sectnum; i++) {
				scores[i] = '0';
			}
			sp.mSaveInfo.mScoreFromHttp = String.valueOf(scores);
			Log.i(TAG, "mScoreFromHttp  score : " + sp.mSaveInfo.mScoreFromHttp);
		}
		sp.mSaveInfo.Scroes = sp.mSaveInfo.mScoreFromHttp;
	}
	
	
	@Override  
    public void onDestroy() {
        super.onDestroy();  
    }  

	private class GridAdapter extends BaseAdapter {
		int[] mUintAdrs;
		int[] mLevels;
		public GridAdapter(int[] adrs, int[] levels) {
			mUintAdrs = adrs;
			mLevels = levels;
		}
		
		@Override
		public int getCount() {
			return mUintAdrs.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled convertView is reused rather than inflating a new cell.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.catalog_gridview_item, null);
			} else {
				view = convertView;
			}
			TextView sectname = (TextView) view.findViewById(R.id.tvSectName);
			sectname.setText("dialog"+Integer.toString(position+1));
			View score = view.findViewById(R.id.viewScore);
			MySharedPreferences sp = MySharedPreferences.getInstance(CatalogActivity.this);
			// 'A', 'B' and 'S' select a badge. Any other character, such as '0', clears the
			// background.
			final char s = sp.mSaveInfo.Scroes.charAt(position);
			if(s == 'A') {
				score.setBackgroundResource(R.drawable.score_a);
			} else if(s == 'B') {
				score.setBackgroundResource(R.drawable.score_b);
			} else if(s == 'S') {
				score.setBackgroundResource(R.drawable.score_s);
			} else {
				score.setBackground(null);
			}
			
			View viewLevel1 = view.findViewById(R.id.viewLevel1);
			View viewLevel2 = view.findViewById(R.id.viewLevel2);
			View viewLevel3 = view.findViewById(R.id.viewLevel3);
			// All three bars are reset first because a recycled view still shows the previous
			// cell's bars.
			viewLevel1.setBackgroundResource(R.drawable.catalog_level_nor);
			viewLevel2.setBackgroundResource(R.drawable.catalog_level_nor);
			viewLevel3.setBackgroundResource(R.drawable.catalog_level_nor);
			// A length of 600 or less lights one bar, 601 to 1200 lights two, and more lights
			// three. For example, 900 lights bars 1 and 2.
			if(mLevels[position] <= 600) {
				viewLevel1.setBackgroundResource(R.drawable.catalog_level_sel);
			}else if(600 < mLevels[position] && mLevels[position] <= 1200) {
				viewLevel1.setBackgroundResource(R.drawable.catalog_level_sel);
				viewLevel2.setBackgroundResource(R.drawable.catalog_level_sel);
			} else{
				viewLevel1.setBackgroundResource(R.drawable.catalog_level_sel);
				viewLevel2.setBackgroundResource(R.drawable.catalog_level_sel);
				viewLevel3.setBackgroundResource(R.drawable.catalog_level_sel);
			}
			return view;
		}
		
	}
	
}
