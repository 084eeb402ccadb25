/*
 * Shows a ranking screen whose data is requested again each time the activity resumes. getRankInfo
 * asks MyUrlConnection for the rankings of the current user id. The first element of the returned
 * "data" array is treated as the user's own record and fills the rank and score header. The
 * remaining elements fill mRankInfos. RankAdapter reads that shared list directly to build one row
 * per entry, marking the first three with medal images and loading each avatar through a listener
 * callback. When no network connection is detected, a toast is shown instead of a request.
 */
package cn.dorvemex.feverenglish.myinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvemex.data.DataInfo;
import cn.dorvemex.feverenglish.MyFactory;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.tips.Tips.MyProgress;
import cn.dorvemex.feverenglish.tips.Tips.MyToast;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.http.MyUrlConnection.UrlListener;

import com.open.circleImage.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 排行榜
 */
public class RankActivity extends Activity
{
    /**
     * Created in onCreate and notified after each successful response so the list redraws from
     * mRankInfos.
     */
    private RankAdapter                mAdapter;

    /**
     * Overwritten from element 0 of every response; only this record gets its index set from
     * "position", and the header views read it.
     */
    private DataInfo.RankInfo          mMyRankInfo  = new DataInfo.RankInfo();
    /**
     * Holds every element after the first, so list position 0 is response element 1; cleared and
     * refilled on each successful response.
     */
    private ArrayList<DataInfo.RankInfo> mRankInfos = new ArrayList<DataInfo.RankInfo>();
    private Context                      mContext   = null;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v("RankActivity.oncreate", "onCreate.Bundle：" + savedInstanceState);
        setContentView(R.layout.activity_rank);
        mContext = this;

        View viewEsc = this.findViewById(R.id.tvBack);
        viewEsc.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mAdapter = new RankAdapter();
        ListView listView = (ListView) findViewById(R.id.lstvRank);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Because this runs on every resume, coming back to the screen repeats the request and
        // replaces the previous data.
        if (MyFactory.checkNetworkConnection(this))
        {
            getRankInfo();
        } else
        {
            MyToast.show(this, MyToast.MSG_NO_NETWORK);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void getRankInfo()
    {
        // The progress indicator is closed in both onResult and onError, so each request path ends
        // it.
        MyProgress.show(this);
        Log.i("RankActivity", "[getRankInfo]");
        MyUrlConnection connect = MyUrlConnection.getInstance(this);
        connect.getRanking(new UrlListener()
        {
            public void onResult(Object object)
            {
                MyProgress.close();
                // The result is cast to JSONObject; a response with no "data" array leaves both
                // the list and the header as they were.
                JSONArray array = ((JSONObject) object).optJSONArray("data");
                if (array != null)
                {
                    // Clearing first keeps repeated resumes from appending the same entries again.
                    mRankInfos.clear();
                    int num = array.length();
                    for (int i = 0; i < num; i++)
                    {
                        String name = array.optJSONObject(i).optString("nick_name");
                        String point = array.optJSONObject(i).optString("point_value");
                        String avatar = array.optJSONObject(i).optString("avatar");
                        int pos = array.optJSONObject(i).optInt("position");
                        // Element 0 goes to the header, not the list; for example, a four-element
                        // array gives one header record and three list rows.
                        if (i == 0)
                        {
                            mMyRankInfo.username = name;
                            mMyRankInfo.score = point;
                            mMyRankInfo.avatar = avatar;
                            mMyRankInfo.index = pos;
                        } else
                        {
                            DataInfo.RankInfo info = new DataInfo.RankInfo();
                            info.username = name;
                            info.score = point;
                            info.avatar = avatar;
                            mRankInfos.add(info);
                        }
                    }
                    mAdapter.notifyDataSetChanged();

                    TextView tvMyRank = (TextView) findViewById(R.id.tvMyRank);
                    // Ranks above 99 are capped in the display: 150 shows "99+", while 42 shows
                    // "42"; a missing "position" reads as 0 through optInt.
                    tvMyRank.setText(mMyRankInfo.index > 99 ? "99+" : "" + mMyRankInfo.index);
                    TextView tvMyScore = (TextView) findViewById(R.id.tvMyScore);
                    tvMyScore.setText("总得分: " + mMyRankInfo.score);
                }
            }

            public void onError(String msg)
            {
                MyProgress.close();
                // On failure only a toast appears, and any rows from an earlier response stay
                // visible.
                Toast.makeText(RankActivity.this, "获取排行版失败", Toast.LENGTH_LONG).show();
            }
        }, UsersUtil.getUid(this));
    }

    private class RankAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = getLayoutInflater();

        public RankAdapter()
        {

        }

        public int getCount()
        {
            return mRankInfos.size();
        }

        public Object getItem(int position)
        {
            return mRankInfos.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is ignored, so a text view
            // hidden for a medal row never carries over to another position.
            final View itemView = this.mInflater.inflate(R.layout.rank_listitem, null);
            TextView tvNumber = (TextView) itemView.findViewById(R.id.tvNumber);
            ImageView imgNumber = (ImageView) itemView.findViewById(R.id.imgNumber);
            CircleImageView imgHead = (CircleImageView) itemView.findViewById(R.id.imgHead);
            TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
            TextView tvScore = (TextView) itemView.findViewById(R.id.tvScore);
            // Positions 0 to 2 show medal drawables and hide the number text; from position 3 on
            // the image is hidden and the text is position + 1, e.g. position 3 shows "4".
            switch (position)
            {
                case 0:
                    setNumberResuorce(imgNumber, tvNumber, R.drawable.rank_no_1);
                    break;

                case 1:
                    setNumberResuorce(imgNumber, tvNumber, R.drawable.rank_no_2);
                    break;

                case 2:
                    setNumberResuorce(imgNumber, tvNumber, R.drawable.rank_no_3);
                    break;

                default:
                    imgNumber.setVisibility(View.INVISIBLE);
                    tvNumber.setText("" + (position + 1));
                    break;
            }
            // A null or empty nickname is shown as a placeholder instead of a blank label.
            if (mRankInfos.get(position).username == null || mRankInfos.get(position).username.length() < 1)
            {
                tvName.setText("未命名");
            } else
            {
                tvName.setText(mRankInfos.get(position).username);
            }
            tvScore.setText(mRankInfos.get(position).score);
            loadHeadImage(mRankInfos.get(position).avatar, imgHead);
            return itemView;
        }

        /**
         * Falls back to MyFactory.setHeadBitmap when no connection instance is returned or the
         * avatar string is null or at most one character long; otherwise downloads it and shows
         * the default head image if the download fails.
         */
        private void loadHeadImage(String avatar, final CircleImageView imgView)
        {
            MyUrlConnection connect = MyUrlConnection.getInstance(mContext);
            if (connect == null)
            {
                MyFactory.setHeadBitmap(imgView, avatar);
            } else
            {
                if (avatar != null && avatar.length() > 1)
                {
                    connect.downloadImage(avatar, new UrlListener()
                    {
                        public void onResult(Object object)
                        {
                            imgView.setImageBitmap((Bitmap) object);
                        }

                        public void onError(String msg)
                        {
                            imgView.setImageResource(R.drawable.changehead_default0);
                            Log.w("RankActivity", "[loadHeadImage] downloadImage fail");
                        }
                    });
                } else
                {
                    MyFactory.setHeadBitmap(imgView, avatar);
                }
            }
        }

        /**
         * Hides the text rank so that only the medal image marks the top three.
         */
        private void setNumberResuorce(ImageView imgView, TextView tvView, int resId)
        {
            tvView.setVisibility(View.INVISIBLE);
            imgView.setImageResource(resId);
        }
    }
}
