/*
 * Shows a list of fifty numbered rows: tapping rows collects their positions, and the button asks
 * AnimateDismissAdapter to animate those rows away. The wrapper reports the dismissed positions to
 * MyOnDismissCallback. That callback removes them from the shared mDatas list and refreshes
 * MyListAdapter, whose row count and row text both come from the same list. mInflater is set in
 * onCreate before the list view is given an adapter, because getView relies on it.
 */
package cn.dorvemex.feverenglish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import cn.dorvemex.myfile.FileFactory;
import cn.dorvemex.myview.ContentView;
import cn.zallavel.animate.listview.AnimateDismissAdapter;
import cn.zallavel.animate.listview.OnDismissCallback;

import com.open.circleImage.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AnimateDismissActivity extends Activity {
    private ArrayList<String> mDatas = new ArrayList<String>();
    /**
     * Holds the positions tapped since the last button press; a row tapped twice is stored twice.
     */
    private List<Integer> mSelectedPositions	;
    private LayoutInflater mInflater = null;
    private MyListAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_listviews_animateremoval);
    	
    	mInflater = LayoutInflater.from(this);
    	mSelectedPositions	= new ArrayList<Integer>();
    	
        ListView listView = (ListView) findViewById(R.id.activity_animateremoval_listview);
        // The constructor clears mDatas and fills it with "0" to "49", so the list starts with 50
        // rows.
        mAdapter = new MyListAdapter(this, 50);
        
        //Wrap our adapter
      final AnimateDismissAdapter<String> animateDismissAdapter = new AnimateDismissAdapter<String>(mAdapter, new MyOnDismissCallback());
      // The wrapper is given the list view whose rows it animates.
      animateDismissAdapter.setAbsListView(listView);
      
      listView.setAdapter(animateDismissAdapter);
      
      Button btn = (Button)findViewById(R.id.activity_animateremoval_button);
      btn.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(final View view) {
              animateDismissAdapter.animateDismiss(mSelectedPositions);
              // Clearing after the call starts a fresh selection for the next press.
              mSelectedPositions.clear();
          }
      });
      
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
			// Positions are stored as they are now; after rows are removed, the same position
			// refers to the shifted row.
			mSelectedPositions.add(position);
			Log.i("onItemClick", "position=" + position);
		}
      });
    }
    
    
	private class MyOnDismissCallback implements OnDismissCallback {

        @Override
        public void onDismiss(final AbsListView listView,
                		final int[] reverseSortedPositions) {
        	
        	Log.i("onItemClick", "reverseSortedPosition=" + reverseSortedPositions[0]);
            // Positions arrive in descending order, so removing larger indices first keeps smaller
            // ones pointing at their items; e.g. 7 then 3 from ten rows drops "7" and "3".
            for (int position : reverseSortedPositions) {
            		mDatas.remove(position);
            }
            
            // Redraws with the shortened list, since getCount reads mDatas.size().
            mAdapter.notifyDataSetChanged();
        }
    }
    
    public class MyListAdapter extends BaseAdapter {

    	/**
    	 * Resets the activity's shared mDatas to count rows whose text is their own index; count 3
    	 * gives "0", "1", "2".
    	 */
    	public MyListAdapter(Context context, int count){
    		mDatas.clear();
    		for (int i = 0; i < count; ++i) {
    			mDatas.add(i + "");
    		}
    	}
    	
		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is the current position, so it shifts when earlier rows are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and ignores any convertView passed in.
			convertView = mInflater.inflate(R.layout.content_list_left, null);
			
			ContentView cView = (ContentView) convertView.findViewById(R.id.viewContent);
			FileFactory.Sentence s = new FileFactory.Sentence();
			// Every row shows the fixed English text, paired with its mDatas entry in the cn
			// field.
			s.en = "hello";
    		s.cn = "" + mDatas.get(position);
    		cView.setContent(s);
		
			CircleImageView imgView = (CircleImageView) convertView.findViewById(R.id.icon);
			imgView.setImageResource(R.drawable.head_default);
			
			return convertView;
		}
    	
    }
}
