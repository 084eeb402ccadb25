/*
 * Shows textbooks in a grid, filtered by grade and publisher, and lets the user download a book
 * archive and make it the current book. onCreate wires the views, then getPublishs fills the two
 * filter lists. setDefaultGradeAndPublish applies the saved filters and calls getBooks, which puts
 * locally stored books and the first server page into mBooks; pulling up the grid appends later
 * pages from bookJsonArray. Each book's state drives how GridAdapter draws it. Download callbacks
 * post messages to mHandler, which updates the row views, and a scanned barcode replaces the grid
 * through onActivityResult.
 */
package cn.dorvemex.feverenglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvemex.data.DataInfo.BookInfo;
import cn.dorvemex.data.DataInfo.PublishInfo;
import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.http.DownloadFileRequest;
import cn.dorvemex.http.MyUrlConnection;
import cn.zallavel.pulltorefresh.PullToRefreshBase;
import cn.zallavel.pulltorefresh.PullToRefreshGridView;
import cn.zallavel.zxing.demo.CaptureActivity;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeBookActivity extends Activity
{
	private static final String TAG = "ChangeBookActivity";
	/**
	 * Message codes for mHandler. MSG_PROGRESS carries the row view in obj and the percent in
	 * arg1; MSG_DOWNLAODED carries only the row view, whose progress layout is then hidden.
	 */
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_DOWNLAODED = 2;
	private LayoutInflater mInflater = null;
	private GridAdapter mGridAdapter = null;
	private Context mContext = null;
	/**
	 * mShowList says whether the shared dropdown is open, and mListType says which filter it
	 * holds. ListAdapter also reads mListType to decide whether to append the grade suffix.
	 */
	private boolean mShowList = false;
	private int mListType = 0;
	private static final int LIST_TYPE_GRADE = 1;
	private static final int LIST_TYPE_PUBLISH = 2;
	/**
	 * One ListView serves both filters; the header click handlers swap its adapter between the
	 * grade and publisher adapters.
	 */
	private ListView mListCondition = null;
	private ListAdapter mListAdapterGrade = null;
	private ListAdapter mListAdapterPublish = null;
	private TextView mTvGrade = null;
	private TextView mTvPublish = null;
	/**
	 * The current filter entries. getBooks and makeAllBooks read their id, so both must be set
	 * before either runs; an id of 0 means "all".
	 */
	private PublishInfo mSelGrade = null;
	private PublishInfo mSelPublish = null;
	/**
	 * mBooks backs the grid, and GridAdapter indexes it by position. mAllBooks receives a copy
	 * only when both filters are 0.
	 */
	private ArrayList<BookInfo> mBooks = null;
	private ArrayList<BookInfo> mAllBooks = null;
	//是否有刷新最新的年级以及出版社信息，目前设置为每当打开此界面之后，只刷新一次，主要是防止
	//网络一直都不可用
	private boolean mHaveNewPublish = true;
	private Handler mHandler = null;
	/**
	 * Tick marker of the chosen book and its grid position, or null and -1 when none is chosen.
	 * GridAdapter reassigns them whenever it draws a state-3 row.
	 */
	private View mViewSelected = null;
	private int mPostionSelected = -1;
	/**
	 * Progress text of the one download being tracked and its grid position, or null and -1 when
	 * none.
	 */
	private View mViewProgress = null;
	private int mProgressSelected = -1;
	/**
	 * The last "data" array returned by getBooks for the current filters; pull-up loading pages
	 * through it.
	 */
	private JSONArray bookJsonArray = null;
	/**
	 * Page size: getBooks fills mBooks up to this count, and each pull-up adds about this many
	 * more.
	 */
	private static final int LOADNUM = 10;
	private GridView mGridView = null;
	/**
	 * First visible grid item, kept by the scroll listener so a pull-up load can restore the
	 * scroll position.
	 */
	private int mMemoryPosition = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changebook);
		mInflater = LayoutInflater.from(this);
		mContext = ChangeBookActivity.this;
		// Created in onCreate, so the handler belongs to the main thread, and row updates posted
		// from download callbacks run there.
		mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
						case MSG_PROGRESS:
							updateProgress((View)msg.obj, msg.arg1);
							break;
						case MSG_DOWNLAODED:
							hideProgress((View)msg.obj);
							break;
					}
					super.handleMessage(msg);
				}
			};
		// These two lists are shared: the two ListAdapters wrap them, and getPublishs fills them
		// in place, so a notifyDataSetChanged on an adapter shows the new entries.
		final ArrayList<PublishInfo> grades = new ArrayList<PublishInfo>();
		final ArrayList<PublishInfo> publishs = new ArrayList<PublishInfo>();
		mTvGrade = (TextView)findViewById(R.id.tvGrade);
		mTvPublish = (TextView)findViewById(R.id.tvPublish);
		// Toggles the grade dropdown. If the grade list is already open it closes; otherwise any
		// open publisher highlight is reset and the grade list is shown in the shared ListView.
		mTvGrade.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (LIST_TYPE_GRADE == mListType && mShowList)
					{
						mShowList = false;
						hideGradeList();
						mListCondition.setVisibility(View.INVISIBLE);
					}
					else
					{
						if (mShowList)
						{
							hidePublishList();
						}
						mShowList = true;
						showGradeList();
						mListCondition.setVisibility(View.VISIBLE);
						mListCondition.setAdapter(mListAdapterGrade);
						mListAdapterGrade.notifyDataSetChanged();
					}
				}
			});
		// Same toggle for the publisher dropdown, mirroring the grade header.
		mTvPublish.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (LIST_TYPE_PUBLISH == mListType && mShowList)
					{
						mShowList = false;
						hidePublishList();
						mListCondition.setVisibility(View.INVISIBLE);
					}
					else
					{
						if (mShowList)
						{
							hideGradeList();
						}
						mShowList = true;
						showPublishList();
						mListCondition.setVisibility(View.VISIBLE);
						mListCondition.setAdapter(mListAdapterPublish);
						mListAdapterPublish.notifyDataSetChanged();
					}
				}
			});
		mListCondition = (ListView)findViewById(R.id.listCondition);
		mListCondition.setVisibility(View.INVISIBLE);
		mListAdapterGrade = new ListAdapter(grades);
		mListAdapterPublish = new ListAdapter(publishs);
		mListCondition.setAdapter(mListAdapterGrade);
		// Picking an entry stores it as the current filter and reloads the grid through getBooks.
		// For grades, index 0 is the "all" entry and keeps its text, while numeric grades get the
		// " 年级" suffix.
		mListCondition.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id)
				{
					switch (mListType)
					{
						case LIST_TYPE_GRADE:
							if (0 == position)
							{
								mTvGrade.setText(grades.get(position).name);
							}
							else
							{
								mTvGrade.setText(grades.get(position).name + " 年级");
							}
							hideGradeList();
							mSelGrade = grades.get(position);
							getBooks();
							break;
						case LIST_TYPE_PUBLISH:
							mTvPublish.setText(publishs.get(position).name);
							hidePublishList();
							mSelPublish = publishs.get(position);
							getBooks();
							break;
					}
					mShowList = false;
					mListCondition.setVisibility(View.INVISIBLE);
				}
			});
		// Starts loading the filter lists. When that succeeds, the chain continues through
		// setDefaultGradeAndPublish to getBooks.
		getPublishs(grades, publishs);
		final PullToRefreshGridView prgridView = (PullToRefreshGridView)findViewById(R.id.prgridBook);
		// Pull-down only ends the refresh indicator; it does not reload anything.
		prgridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				prgridView.onRefreshComplete();
			}
		});
		
		// Pull-up appends the next page of books from bookJsonArray. With no network, or no
		// entries beyond those already shown, it only shows a toast or dialog and ends the
		// indicator.
		prgridView.setOnLoadingListener(new PullToRefreshBase.OnLoadingListener()
		{
			@Override
			public void onLoading()
			{
				if(!MyFactory.checkNetworkConnection(ChangeBookActivity.this))
				{
					Tips.MyToast.show(ChangeBookActivity.this, Tips.MyToast.MSG_NO_NETWORK);
					prgridView.onRefreshComplete();
				}else
				{
					if (mBooks == null) {
						mBooks = new ArrayList<BookInfo>();
					}
					if(bookJsonArray!=null && bookJsonArray.length()>mBooks.size())
					{
						int num = bookJsonArray.length();
						int startSize = mBooks.size();
						// The target size is startSize + LOADNUM - startSize%2, which keeps the
						// count even. Example: 11 shown gives 11 + 10 - 1 = 20, and 10 shown also
						// gives 20.
						int baseNum = mBooks.size()%2;//去除余数
						int count;
						// The scan always starts at index 0 and skips ids already in mBooks, so
						// earlier pages are not added twice. It stops at the target size or at the
						// end of the array.
						for (int i=0; i<num; i++) {
							if (mBooks.size() >= startSize+LOADNUM-baseNum) {
								break;
							}
							BookInfo book = new BookInfo();
							book.id = bookJsonArray.optJSONObject(i).optInt("id");
							book.filename = bookJsonArray.optJSONObject(i).optString("data");
							book.cover = bookJsonArray.optJSONObject(i).optString("cover");
							book.name = bookJsonArray.optJSONObject(i).optString("name");
							book.pid = bookJsonArray.optJSONObject(i).optInt("publisher_id");
							book.grade = bookJsonArray.optJSONObject(i).optInt("grade");
							book.state = 0;
							boolean isFind = false;
							count = (mBooks == null) ? 0 : mBooks.size();
							for(int j=0; j<count; j++)
							{
								if (book.id == mBooks.get(j).id)
								{
									isFind = true;
									break;
								}
							}
							if(!isFind)
							{
								mBooks.add(book);
							}
						}
						makeAllBooks(mBooks);
						mGridAdapter.notifyDataSetChanged();
						// Restores the scroll position, so the appended rows do not jump the grid
						// back to the top.
						mGridView.setSelection(mMemoryPosition);
						prgridView.onRefreshComplete();
					} else
					{
						Tips.MyDialog.show(ChangeBookActivity.this, Tips.MyDialog.DIALOG_WAIT_BOOKS, null);
						prgridView.onRefreshComplete();
					}
				}
			}
		});
		mGridView = prgridView.getRefreshableView();
		mGridAdapter = new GridAdapter();
		mGridView.setAdapter(mGridAdapter);
		mGridView.setSelector(new ColorDrawable(0xfffff6ed));//点击选中图片效果
		// A tap first closes an open dropdown and does nothing else. A book already in state 3
		// ignores the tap, a state-2 book becomes the current book if its file is still there, and
		// any other state starts a download.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
				{
					Log.i(TAG, position+"--onItemClick--"+mBooks.get(position).state);
					if (mShowList)
					{
						hideGradeList();
						hidePublishList();
						mShowList = false;
						mListCondition.setVisibility(View.INVISIBLE);
					}
					else if (mBooks.get(position).state != 3)
					{
					if (mBooks.get(position).state == 2)
					{
						// Only one book can be current, so the previous one drops back to state 2
						// and its tick is hidden.
						if (mViewSelected != null)
						{
							mBooks.get(mPostionSelected).state = 2;
							mViewSelected.setVisibility(View.INVISIBLE);
						}
						
						// rename first renames the stored file to the .rdg extension, so the
						// existence check looks for the name the file has after a finished
						// download.
						String tmpname = MyFactory.getFilename(rename(mBooks.get(position).filename));
						myLog('i', "[onItemClick] " + mBooks.get(position).filename + "，已下载过");
						// A missing file returns the book to state 0, shows its download overlay
						// again and removes its database row, so the next tap downloads it afresh.
						if (!MyFactory.exist(tmpname))
						{
							myLog('i', "[onItemClick] " + mBooks.get(position).filename + "，文件不存在");
							mBooks.get(position).state = 0;
							((TextView)view.findViewById(R.id.tvProgress)).setVisibility(View.INVISIBLE);
							view.findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
							MyDatabase db = MyDatabase.getInstance(mContext);
							BookInfo book = mBooks.get(position);
							db.deleteBook(book);
						}
						else
						{
							TextView tvSelected = (TextView)view.findViewById(R.id.tvSelected);
							tvSelected.setVisibility(View.VISIBLE);
							mViewSelected = tvSelected;
							mPostionSelected = position;
							mBooks.get(position).state = 3;
							// The current book's id and filename are written into the shared
							// preference object. getBooks and setDefaultGradeAndPublish read the
							// same object later.
							MySharedPreferences preferences = MySharedPreferences.getInstance(mContext);
							preferences.mSaveInfo.bookId = mBooks.get(position).id;
							preferences.mSaveInfo.filename = mBooks.get(position).filename;
						}
					}
					else
					{
						myLog('i', "mViewProgress: " + String.valueOf(mViewProgress));
						if (mViewProgress != null)
						{
							// Only one download marker is tracked. Starting another resets the
							// previous book to state 0 if it is still downloading, and hides its
							// progress text.
							if (mBooks.get(mProgressSelected).state == 1)
							{
								mBooks.get(mProgressSelected).state = 0;
							}
							mViewProgress.setVisibility(View.INVISIBLE);
							
							//清除正在下载的动画效果
						}
						TextView tvProgress = (TextView)view.findViewById(R.id.tvProgress);
						tvProgress.setText("下载 ...");
						tvProgress.setVisibility(View.VISIBLE);
						mViewProgress = tvProgress;
						mProgressSelected = position;
						// The tapped book is marked downloading before assertFileExist runs, which
						// either finds the file or starts the download.
						mBooks.get(position).state = 1;
						
						assertFileExist(view, position);
					}}
				}
			});
		// Only onScroll is used, to remember the first visible item for pull-up loading.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mMemoryPosition =firstVisibleItem;
			}
		});
		View viewEsc = findViewById(R.id.tvBack);
		viewEsc.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		// The barcode area opens CaptureActivity with request code 0; its text result is handled
		// in onActivityResult.
		View view = findViewById(R.id.layouBarcode);
		view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(ChangeBookActivity.this, CaptureActivity.class);
					startActivityForResult(intent, 0);
				}
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles a successful scan. The scanned text, from the "result" extra, is sent to
		// getBookInfo, and on a reply the grid is replaced with the returned books.
		switch(requestCode)
		{
			case 0:
				if(requestCode == 0 && resultCode == RESULT_OK)
				{	
					if(!MyFactory.checkNetworkConnection(this))
					{
						Tips.MyToast.show(this, Tips.MyToast.MSG_NO_NETWORK);
					}else
					{
						MyDatabase db = MyDatabase.getInstance(mContext);
						System.out.println("ChangeBookActivity.db："+db);
						// All locally stored books, from the same query getBooks uses for "all"
						// filters. They are used only to skip returned books that are already
						// stored, so the rebuilt grid holds only books not yet downloaded.
						ArrayList<BookInfo> books=db.queryBooks(0, 0);
						if (mBooks == null) {
							mBooks = new ArrayList<BookInfo>();
						}
						MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
						connect.getBookInfo(data.getStringExtra("result"), new MyUrlConnection.UrlListener()
						{
							@Override
							public void onResult(Object result)
							{
								myLog('i',"getBookInfo-onResult "+result.toString());
								Tips.MyProgress.close();
								JSONObject obj = (JSONObject)result;
								try {
									// A responseNo of "1" means no matching book, and the grid is
									// left unchanged. If the key is missing, the JSONException is
									// printed and parsing goes on.
									String responseNo = obj.getString("responseNo");
									if (responseNo.equals("1")) {
										Tips.MyDialog.show(ChangeBookActivity.this, Tips.MyDialog.DIALOG_NO_BOOK, null);
										return;
									}else
									{
										System.out.println("responseNo:"+responseNo);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								JSONArray array = obj.optJSONArray("data");
								// The grid is cleared only when at least one book comes back, so
								// an empty reply keeps the current list.
								if (array != null && array.length()>=1)
								{
									clearBooks();
									BookInfo book = null;
									int num = array.length();
									for(int i=0; i<num; i++)
									{
										book =  new BookInfo();
										book.id = array.optJSONObject(i).optInt("id");
										book.filename = array.optJSONObject(i).optString("data");
										book.cover = array.optJSONObject(i).optString("cover");
										book.name = array.optJSONObject(i).optString("name");
										book.pid = array.optJSONObject(i).optInt("publisher_id");
										book.grade = array.optJSONObject(i).optInt("grade");
										book.state = 0;
										boolean isFind = false;
										int count = (books == null) ? 0 : books.size();
										for(int j=0; j<count; j++)
										{
											if (book.id == books.get(j).id)
											{
												isFind = true;
												break;
											}
										}
										if(!isFind)
										{
											mBooks.add(book);
										}
									}
									mGridAdapter.notifyDataSetChanged();
								}
							}
							@Override
							public void onError(String msg){
								Tips.MyProgress.close();
								Tips.MyToast.show(mContext, Tips.MyToast.MSG_GET_FAIL);
								
							}						
						});
				}
				}
				break;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@SuppressWarnings("unused")
	private static void myLog(char type, String str) {
	}
	
	/**
	 * Resets both lists to their "all" entry at index 0, then fills them from the database or,
	 * while mHaveNewPublish is true, from the server. mHaveNewPublish starts true, so opening the
	 * screen uses the server. If the request fails or there is no network, the headers show the
	 * "all" names and both lists are emptied entirely. The dropdowns then show nothing, and
	 * getBooks is not called.
	 */
	private void getPublishs(final ArrayList<PublishInfo> grades, final ArrayList<PublishInfo> publishs)
	{
		grades.clear();
		publishs.clear();
		grades.add(new PublishInfo(0, "全部年级"));
		publishs.add(new PublishInfo(0, "全部出版社"));
		myLog('i', "[getPublishs]");
		if(!mHaveNewPublish)
		{
			MyDatabase db = MyDatabase.getInstance(mContext);
			ArrayList<PublishInfo> infos = db.queryGrades();
			int i;
			if (infos != null && infos.size() > 0)
			{
				for (i=0; i<infos.size(); i++)
				{
					grades.add(infos.get(i));
				}
			}
			infos = db.queryPublishs();
			if (infos != null && infos.size() > 0)
			{
				for (i=0; i<infos.size(); i++)
				{
					publishs.add(infos.get(i));
				}
			}
			setDefaultGradeAndPublish(grades, publishs);
		}
		else
		{
			if(MyFactory.checkNetworkConnection(this))
			{
				myLog('i', "[getPublishs] getPublishingInfo");
				Tips.MyToast.show(mContext, Tips.MyToast.MSG_GET_BOOK_INFO);
				Tips.MyProgress.show(ChangeBookActivity.this);
				MyUrlConnection connect = MyUrlConnection.getInstance(ChangeBookActivity.this);
				connect.getPublishingInfo(new MyUrlConnection.UrlListener()
				{
					@Override
					public void onResult(Object result)
					{
						myLog('i', "[getPublishs] onResult " + result.toString());
						JSONObject obj = (JSONObject)result;
						JSONArray array = obj.optJSONArray("grade");
						if (array != null)
						{
							int num = array.length();
							int i;
							String grade;
							for (i=0; i<num; i++)
							{
								// Grades arrive as strings; only those that parse to a positive
								// number are kept, with the number as id. Example: "3" becomes (3,
								// "3"), shown as "3 年级", while "0" and "abc" are skipped.
								grade = array.optString(i);
								try
								{
									if (Integer.parseInt(grade) > 0)
									{
										grades.add(new PublishInfo(Integer.parseInt(grade), grade));
									}
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							// The success path needs both the "grade" and "publisher" arrays.
							// Without "publisher", the lists are filled but not shown, saved or
							// defaulted, and mHaveNewPublish stays true.
							array = obj.optJSONArray("publisher");
							if (array != null)
							{
								num = array.length();
								String id, name;
								for (i=0; i<num; i++)
								{
									id = array.optJSONObject(i).optString("id");
									name = array.optJSONObject(i).optString("name");
									try
									{
										publishs.add(new PublishInfo(Integer.parseInt(id), name));
									}
									catch (NumberFormatException e)
									{
										e.printStackTrace();
									}
								}
								num = publishs.size();
								mListAdapterGrade.notifyDataSetChanged();
								mListAdapterPublish.notifyDataSetChanged();
								setDefaultGradeAndPublish(grades, publishs);
								MyDatabase db = MyDatabase.getInstance(mContext);
								// Saving the lists and clearing mHaveNewPublish makes any later
								// call take the database branch.
								db.insertGrades(grades);
								db.insertPublishs(publishs);
								mHaveNewPublish = false;
								myLog('i', "getPublishingInfo ok");
							}
						}
					}
					
					
					@Override
					public void onError(String msg)
					{
						mTvGrade.setText(grades.get(0).name);
						mTvPublish.setText(publishs.get(0).name);
						grades.clear();
						publishs.clear();
						mListAdapterGrade.notifyDataSetChanged();
						mListAdapterPublish.notifyDataSetChanged();
						Tips.MyToast.show(mContext, Tips.MyToast.MSG_GET_FAIL);
					}					
				});
			}
			else
			{
				mTvGrade.setText(grades.get(0).name);
				mTvPublish.setText(publishs.get(0).name);
				grades.clear();
				publishs.clear();
				mListAdapterGrade.notifyDataSetChanged();
				mListAdapterPublish.notifyDataSetChanged();
				Tips.MyToast.show(mContext, Tips.MyToast.MSG_NO_NETWORK);
			}
		}
	}
	
	/** Empties the grid; the selection and download indices refer to it, so they are cleared too. */
	private void clearBooks()
	{
		mBooks.clear();
		mPostionSelected = -1;
		mViewSelected = null;
		mProgressSelected = -1;
		mViewProgress = null;
	}

	/**
	 * Rebuilds mBooks for the current filters. The grid is not redrawn until the server call
	 * returns, in either callback, so any failure still shows the local part. Local books are
	 * added first; then server entries are appended until mBooks holds LOADNUM, skipping ids
	 * stored locally.
	 */
	private void getBooks()
	{
		//先显示出本地上数据库的书籍信息
		MyDatabase db = MyDatabase.getInstance(mContext);
		ArrayList<BookInfo> books = db.queryBooks(mSelGrade.id, mSelPublish.id);
		if (mBooks == null) {
			mBooks = new ArrayList<BookInfo>();
		}
		clearBooks();
		myLog('i', "AAA queryBooks-size " + books.size());
		MySharedPreferences preferences = MySharedPreferences.getInstance(mContext);
		// The built-in book, with id 0, is added only for the "all" filters. It is treated as
		// downloaded (state 2), or as current (state 3) when the saved book id is 0.
		if (mSelGrade.id == 0 && mSelPublish.id == 0)
		{
			BookInfo mybook = new BookInfo();
			mybook.id = 0;
			mybook.filename = "english900.rdg";
			mybook.cover = "900_cover.png";
			mybook.name = "新英语900句";
			mybook.pid = 0;
			mybook.grade = 0;
			mybook.state = (preferences.mSaveInfo.bookId == mybook.id) ? 3 : 2;
			mBooks.add(mybook);
		}
		if (books != null)
		{
			// The same objects are in books and mBooks, so marking the saved book as state 3 in
			// books also marks it in the grid.
			mBooks.addAll(books);
			for (int i=0; i<books.size(); i++)
			{
				if (books.get(i).id == preferences.mSaveInfo.bookId)
				{
					books.get(i).state = 3;
					break;
				}
			}
		}
		//显示结束
		myLog('i', "[getBooks] grade=" + mSelGrade.name + ", publish=" + mSelPublish.name);
		MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
		connect.getBookInfo(mSelPublish.id, mSelGrade.id, new MyUrlConnection.UrlListener()
			{
				@Override
				public void onResult(Object result)
				{
					// Closes the progress dialog opened in getPublishs or assertFileExist before
					// the reply is applied.
					Tips.MyProgress.close();
					JSONObject obj = (JSONObject)result;
					JSONArray array = obj.optJSONArray("data");
					bookJsonArray=array;
					if (array != null)
					{
						int num = array.length();
						BookInfo book = null;
						int i;
						
						for (i=0; i<num; i++) {
							// Local books count toward the first page. Example: the built-in book
							// plus 3 local ones leave room for 6 server books.
							if (mBooks.size()>= LOADNUM) {
								break;
							}
						
							book = new BookInfo();
							book.id = array.optJSONObject(i).optInt("id");
							book.filename = array.optJSONObject(i).optString("data");
							book.cover = array.optJSONObject(i).optString("cover");
							book.name = array.optJSONObject(i).optString("name");
							book.pid = array.optJSONObject(i).optInt("publisher_id");
							book.grade = array.optJSONObject(i).optInt("grade");
							book.state = 0;
							boolean isFind = false;
							int count = (books == null) ? 0 : books.size();
							for(int j=0; j<count; j++)
							{
								if (book.id == books.get(j).id)
								{
									isFind = true;
									break;
								}
							}
							if(!isFind)
							{
								mBooks.add(book);
							}
						}
						makeAllBooks(mBooks);
						mGridAdapter.notifyDataSetChanged();
					}else
					{
						mGridAdapter.notifyDataSetChanged();
					}
				}
				
				@Override
				public void onError(String msg)
				{
					Tips.MyProgress.close();
					Tips.MyToast.show(mContext, Tips.MyToast.MSG_GET_FAIL);
					mGridAdapter.notifyDataSetChanged();
				}
			});
	}
	
	/**
	 * Keeps a copy of the list only for the unfiltered view; under any other filter mAllBooks
	 * keeps its previous content.
	 */
	private void makeAllBooks(ArrayList<BookInfo> books)
	{
		if (mSelPublish.id == 0 && mSelGrade.id == 0)
		{
			if (mAllBooks == null)
			{
				mAllBooks = new ArrayList<BookInfo>();
			}
			mAllBooks.clear();
			mAllBooks.addAll(books);
		}
	}
	
	/**
	 * Matches the saved grade and publisher ids against the lists, and the first match wins. With
	 * no match the earlier selection stays, and getBooks then reloads with whatever is selected.
	 */
	private void setDefaultGradeAndPublish(ArrayList<PublishInfo> grades, ArrayList<PublishInfo> publishs)
	{
		MySharedPreferences preferences = MySharedPreferences.getInstance(this);
		int i;
		for (i=0; i<grades.size(); i++)
		{
			if (grades.get(i).id == preferences.mSaveInfo.grade)
			{
				mSelGrade = grades.get(i);
				break;
			}
		}
		for (i=0; i<publishs.size(); i++)
		{
			if (publishs.get(i).id == preferences.mSaveInfo.publishId)
			{
				mSelPublish = publishs.get(i);
				break;
			}
		}
		mTvGrade.setText(mSelGrade.name);
		mTvPublish.setText(mSelPublish.name);
		getBooks();
	}
	
	/**
	 * Called through MSG_DOWNLAODED, so it runs on the main thread.
	 */
	private void hideProgress(View view)
	{
		view.findViewById(R.id.layoutProgress).setVisibility(View.INVISIBLE);
	}
	
	private void updateProgress(View view, int percent)
	{
		TextView tvProgress = (TextView)view.findViewById(R.id.tvProgress);
		// Called through MSG_PROGRESS; the text shows the percent worked out in onProgress.
		tvProgress.setText("下载 " + percent + "%");
	}
	
	/**
	 * Swaps the extension for ".rdg" and renames the file. Example: "a/b.zip" becomes "a/b.rdg".
	 * The new path is returned whatever renameTo reports, so callers check existence themselves. A
	 * path without '.' makes substring throw.
	 */
	private String rename(String path)
	{
		File oldFile = new File(path);
		String name = path.substring(0, path.lastIndexOf('.')) + ".rdg";
		File newFile = new File(name);
		oldFile.renameTo(newFile);
		return name;
	}
	
	/**
	 * Opening a list records its type and highlights its header with an up arrow. The matching
	 * hide methods reset the colour and arrow but leave mListType as it is.
	 */
	private void showGradeList()
	{
		mListType = LIST_TYPE_GRADE;
		mTvGrade.setTextColor(0xff48ddf1);
		mTvGrade.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.indicator_up), null, null, null);
	}
	
	private void hideGradeList()
	{
		mTvGrade.setTextColor(0xffc1c1c1);
		mTvGrade.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.indicator_down), null, null, null);
	}
	
	private void showPublishList()
	{
		mListType = LIST_TYPE_PUBLISH;
		mTvPublish.setTextColor(0xff48ddf1);
		mTvPublish.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.indicator_up), null, null, null);
	}
	
	private void hidePublishList()
	{
		mTvPublish.setTextColor(0xffc1c1c1);
		mTvPublish.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.indicator_down), null, null, null);
	}
	
	/**
	 * If the renamed file already exists, the book is marked downloaded and stored at once.
	 * Otherwise the archive is downloaded to MyFactory.getApPath(), and progress and completion
	 * reach the row through mHandler messages.
	 */
	private void assertFileExist(final View view, final int position)
	{
		String tmpname = MyFactory.getFilename(rename(mBooks.get(position).filename));
		if(MyFactory.exist(tmpname))
		{
			Message msg = new Message();
			msg.what = MSG_DOWNLAODED;
			msg.obj = view;
			mHandler.sendMessage(msg);
			MyDatabase db = MyDatabase.getInstance(mContext);
			BookInfo book = mBooks.get(position);
			book.state = 2;
			book.filename = tmpname;
			db.insertBook(book);
		}
		else
		{
			if(MyFactory.checkNetworkConnection(this))
			{
				Tips.MyProgress.show(ChangeBookActivity.this);
				MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
				myLog('i', "KKK[downloadZipFile]--"+mBooks.get(position).filename);
				// The callbacks hold the tapped row's view and position as they were when the
				// download began, so a recycled view may receive the progress text.
				connect.downloadZipFile(MyFactory.getApPath(), mBooks.get(position).filename, new DownloadFileRequest.DownLoadListener()
					{
						@Override
						public void onResult(final String path)
						{
							myLog('i', "KKK[onResult]--"+path);
							// Each callback closes the progress dialog, so the row's own percent
							// text takes over after the first progress report.
							Tips.MyProgress.close();
							Message msg = new Message();
							msg.what = MSG_DOWNLAODED;
							msg.obj = view;
							mHandler.sendMessage(msg);
							
							String newPath = rename(path);
							// The position is looked up again by the downloaded file's name, which
							// the list gives, because the list may have been reloaded or refiltered
							// during the download. With -1 the book is no longer listed and nothing
							// is stored.
							int newPosition = getNewPosition(path);
							if(newPosition != -1)
							{
								mBooks.get(newPosition).state = 2;
								mBooks.get(newPosition).filename = MyFactory.getFilename(newPath);
								MyDatabase db = MyDatabase.getInstance(mContext);
								BookInfo book = mBooks.get(newPosition);
								db.insertBook(book);
							}
						}
						
						@Override
						public void onProgress(int size, int filesize)
						{
							Tips.MyProgress.close();
							// filesize must be nonzero. The product is taken in long, so large
							// files do not overflow. Example: 512 of 2048 bytes gives 51200/2048 =
							// 25.
							int percent = (int) ((long) size*100/filesize);
							myLog('i', "[onProgress] " + percent + "%");
							Message msg = new Message();
							msg.what = MSG_PROGRESS;
							msg.obj = view;
							msg.arg1 = percent;
							mHandler.sendMessage(msg);
						}
						
						@Override
						public void onError(String msg)
						{
							Tips.MyProgress.close();
							myLog('i', "[onError] " + msg);
						}
					});
			}
			else
			{
				Tips.MyToast.show(mContext, Tips.MyToast.MSG_NO_NETWORK);
			}
		}
	}
	
	/**
	 * Returns the first book whose filename matches the downloaded path's file name, using
	 * MyFactory.getFilename on both sides, or -1 when none matches.
	 */
	private int getNewPosition(String path)
	{
		String name;
		for(int i=0; i<mBooks.size(); i++)
		{
			name = MyFactory.getFilename(mBooks.get(i).filename);
			if(name.equals(MyFactory.getFilename(path)))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Wraps one of the shared filter lists. getItem and getItemId return the position, so click
	 * handlers read the list directly.
	 */
	private class ListAdapter extends BaseAdapter
	{
		private ArrayList<PublishInfo> names = null;
		
		public ListAdapter(ArrayList<PublishInfo> infos)
		{
			names = infos;
		}
		
		@Override
		public int getCount()
		{
			return (names == null) ? 0 : names.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return position;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			class ViewHolder
			{
				TextView tvName;
			}
			ViewHolder holder = null;
			if (view == null)
			{
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.changebook_listview_item, null);
				holder.tvName = (TextView)view.findViewById(R.id.tvName);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}
			// Index 0 is the "all" entry, which never gets the grade suffix.
			if (mListType == LIST_TYPE_GRADE && position != 0)
			{
				holder.tvName.setText(names.get(position).name + " 年级");
			}
			else
			{
				holder.tvName.setText(names.get(position).name);
			}
			return view;
		}
	}
	
	/**
	 * Draws mBooks. The cover, progress overlay and tick of each cell follow the book's state, and
	 * covers load asynchronously.
	 */
	private class GridAdapter extends BaseAdapter
	{
		
		public GridAdapter()
		{
			
		}
		
		@Override
		public int getCount()
		{
			return (mBooks == null) ? 0 : mBooks.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return position;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			class ViewHolder
			{
				TextView tvName;
				TextView tvProgress;
				TextView tvSelected;
				View layoutCover;
				View layoutProgress;
			}
			ViewHolder holder = null;
			if (view == null)
			{
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.changebook_gridview_item, null);
				holder.tvName = (TextView)view.findViewById(R.id.tvName);
				holder.tvProgress = (TextView)view.findViewById(R.id.tvProgress);
				holder.tvSelected = (TextView)view.findViewById(R.id.tvSelected);
				holder.layoutCover = view.findViewById(R.id.layoutCover);
				holder.layoutProgress = view.findViewById(R.id.layoutProgress);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}
			// state: 0 not downloaded, 1 downloading, 2 downloaded, 3 selected
			switch (mBooks.get(position).state)
			{
			case 0:
				holder.tvProgress.setVisibility(View.INVISIBLE);
				holder.tvSelected.setVisibility(View.INVISIBLE);
				holder.layoutProgress.setVisibility(View.VISIBLE);
				// State 0 darkens the cover with a translucent black until the image arrives.
				// States 1 to 3 leave the background as it is, and a loaded cover replaces it.
				holder.layoutCover.setBackgroundColor(0xA0000000);
				break;
			case 1:
				holder.tvSelected.setVisibility(View.INVISIBLE);
				holder.layoutProgress.setVisibility(View.VISIBLE);
				holder.tvProgress.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.tvSelected.setVisibility(View.INVISIBLE);
				holder.layoutProgress.setVisibility(View.INVISIBLE);
				break;
			case 3:
				// Drawing a state-3 row makes its tick the selection marker, so after rebuilds the
				// marker follows the recycled view showing that book.
				mViewSelected = holder.tvSelected;
				mPostionSelected = position;
				holder.tvSelected.setVisibility(View.VISIBLE);
				holder.layoutProgress.setVisibility(View.INVISIBLE);
				break;
			}
			holder.tvName.setText(mBooks.get(position).name);
			// The position tag lets loadCoverImage see whether this view has since been reused for
			// another row.
			holder.layoutCover.setTag(Integer.valueOf(position));
			loadCoverImage(mBooks.get(position).cover, holder.layoutCover, position);
			return view;
		}
		
		/**
		 * Requests the cover image on every getView. The bitmap is applied only if the view's tag
		 * still equals the requesting position; a mismatch means the view was recycled, and the
		 * image is dropped. Errors are ignored and leave the dark placeholder.
		 */
		private void loadCoverImage(String cover, final View layout, final int pos)
		{
			MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
			connect.downloadImage(cover, new MyUrlConnection.UrlListener()
				{
					@Override
					public void onResult(Object result)
					{
						int position = ((Integer)layout.getTag()).intValue();
						if (pos != position)
						{
							myLog('w', "[loadCoverImage] pos=" + pos + ", position=" + position);
						}
						else
						{
							layout.setBackgroundColor(0x00000000);
							layout.setBackground(new BitmapDrawable(mContext.getResources(), (Bitmap)result));
						}
					}
					
					@Override
					public void onError(String msg)
					{
					}					
				});
		}
	}
}
