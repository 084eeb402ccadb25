/*
 * Lets the user pick a date on three wheels and returns it to the caller. onCreate parses the
 * incoming date, or the default, and builds the year wheel from START_YEAR up to the later of this
 * year and the given year. It then sets each wheel to that date's position. Positions map to
 * values by offsets: the year is START_YEAR + index, the month index is the 0-based Calendar
 * month, and the day is index + 1. Changes to year or month rebuild the day wheel through
 * updateDays. Confirm reads the three positions back through pickedDate and formats them with the
 * pattern that parsed the input.
 */
package cn.dorvemex.feverenglish.wheel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dorvemex.feverenglish.R;

import com.open.wheel.NumericWheelAdapter;
import com.open.wheel.OnWheelChangedListener;
import com.open.wheel.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date picker: year, month and day wheels. Extra "date" ("yyyy- MM- dd") in, the picked date in
 * the same form out (RESULT_OK); cancel and back finish with no data.
 */
public class WheelMainActivity extends Activity {
	/**
	 * Must parse under mFormat's pattern, spaces included, because parse falls back to it and
	 * would otherwise call itself with no end.
	 */
	private static final String DEFAULT_DATE = "1990- 01- 01";
	/**
	 * Year wheel index 0; index i stands for year START_YEAR + i, so 1990 sits at index 90.
	 */
	private static final int START_YEAR = 1900;

	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy- MM- dd", Locale.US);
	private WheelView mWheelYear;
	private WheelView mWheelMonth;
	private WheelView mWheelDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wheel_main_activity);

		// Set before any parse: non-lenient parsing rejects a field out of range such as "1990-
		// 02- 30" instead of rolling it into March, so such input falls back to DEFAULT_DATE.
		mFormat.setLenient(false);
		String given = getIntent().getStringExtra("date");
		Calendar date = Calendar.getInstance();
		date.setTime(parse(given == null ? DEFAULT_DATE : given));
		// A given year later than this year still gets a position on the year wheel.
		int endYear = Math.max(Calendar.getInstance().get(Calendar.YEAR), date.get(Calendar.YEAR));

		mWheelYear = (WheelView) findViewById(R.id.wheel_year);
		mWheelYear.setAdapter(new NumericWheelAdapter(START_YEAR, endYear, "%d"));
		mWheelYear.setLabel("年");
		mWheelYear.setCurrentItem(date.get(Calendar.YEAR) - START_YEAR);

		mWheelMonth = (WheelView) findViewById(R.id.wheel_month);
		mWheelMonth.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		mWheelMonth.setLabel("月");
		mWheelMonth.setCyclic(true);
		// The Calendar month counts from 0, the same as the month wheel's index: March is 2 and
		// shows as "03".
		mWheelMonth.setCurrentItem(date.get(Calendar.MONTH));

		mWheelDay = (WheelView) findViewById(R.id.wheel_day);
		mWheelDay.setLabel("日");
		mWheelDay.setCyclic(true);
		// The day wheel needs its adapter before setCurrentItem, and the adapter's size comes from
		// the year and month set just above, so 29 Feb 2000 finds a 29th day to select.
		updateDays();
		mWheelDay.setCurrentItem(date.get(Calendar.DAY_OF_MONTH) - 1);

		// Only year and month change how many days exist, so the day wheel itself has no listener.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		mWheelYear.addChangingListener(listener);
		mWheelMonth.addChangingListener(listener);

		findViewById(R.id.wheel_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("date", mFormat.format(pickedDate().getTime()));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.wheel_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** An unparsable date gives the default one. */
	private Date parse(String text) {
		try {
			// text must not be null; onCreate passes DEFAULT_DATE when the extra is missing.
			return mFormat.parse(text);
		} catch (ParseException e) {
			return parse(DEFAULT_DATE);
		}
	}

	/** The day wheel gets as many days as the picked month has (February follows leap years). */
	private void updateDays() {
		Calendar month = Calendar.getInstance();
		// Clearing drops the current time of day, so only the year, month and day 1 set below
		// define the date.
		month.clear();
		month.set(START_YEAR + mWheelYear.getCurrentItem(), mWheelMonth.getCurrentItem(), 1);
		// The month's real length in that year: 2000-02 gives 29, while 1900-02 gives 28 because
		// 1900 is not a leap year.
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		mWheelDay.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
	}

	private Calendar pickedDate() {
		Calendar date = Calendar.getInstance();
		// Cleared to midnight so the formatted result depends only on the three wheels; the day
		// index is 0-based and becomes day index + 1.
		date.clear();
		date.set(START_YEAR + mWheelYear.getCurrentItem(), mWheelMonth.getCurrentItem(),
				mWheelDay.getCurrentItem() + 1);
		return date;
	}
}
