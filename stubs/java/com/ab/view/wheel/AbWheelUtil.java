/*
 * Stand-in for AndBase's com.ab.view.wheel.AbWheelUtil (no registry serves AndBase): sets up the
 * three wheels of a time picker: the days of the year shown in the year label ("M月d日 星期X"), the
 * hour and the minute. OK writes the chosen time into the TextView as AddActActivity writes the
 * current one ("yyyy-MM-dd  星期X  H:mm:00") and closes the dialog; cancel only closes it.
 */
package com.ab.view.wheel;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ab.util.AbDialogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AbWheelUtil {

	private static final String[] WEEKS = { "星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * The wheels are month-day, hour, minute. They start at the current time when initStart is
	 * true, else at the given one (month 1 to 12). The year is read from the first four characters
	 * of yearLabel, which the caller may change.
	 */
	public static void initWheelTimePicker(final Context context, final TextView target,
			final AbWheelView mdView, final AbWheelView hourView, final AbWheelView minuteView,
			Button okBtn, Button cancelBtn, int defaultYear, int defaultMonth, int defaultDay,
			int defaultHour, int defaultMinute, boolean initStart, final TextView yearLabel) {
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		if (!initStart) {
			start.set(defaultYear, defaultMonth - 1, defaultDay, defaultHour, defaultMinute);
		}
		final int[] shownYear = { start.get(Calendar.YEAR) };
		mdView.setItems(daysOf(shownYear[0]));
		mdView.setCurrentItem(start.get(Calendar.DAY_OF_YEAR) - 1);
		List<String> hours = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			hours.add(i + "时");
		}
		hourView.setItems(hours);
		hourView.setCurrentItem(start.get(Calendar.HOUR_OF_DAY));
		List<String> minutes = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			minutes.add(String.format(Locale.US, "%02d分", i));
		}
		minuteView.setItems(minutes);
		minuteView.setCurrentItem(start.get(Calendar.MINUTE));
		yearLabel.setText(shownYear[0] + "年");

		// a new year in the label gives its own days (weekdays, 29 February), on the same date
		yearLabel.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int year = Integer.parseInt(s.toString().substring(0, 4));
				if (year == shownYear[0]) {
					return;
				}
				Calendar old = dayOf(shownYear[0], mdView.getCurrentItem());
				Calendar day = new GregorianCalendar(year, old.get(Calendar.MONTH), 1);
				day.set(Calendar.DAY_OF_MONTH, Math.min(old.get(Calendar.DAY_OF_MONTH),
						day.getActualMaximum(Calendar.DAY_OF_MONTH)));
				shownYear[0] = year;
				mdView.setItems(daysOf(year));
				mdView.setCurrentItem(day.get(Calendar.DAY_OF_YEAR) - 1);
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int year = Integer.parseInt(yearLabel.getText().toString().substring(0, 4));
				Calendar day = dayOf(year, mdView.getCurrentItem());
				target.setText(String.format(Locale.US, "%04d-%02d-%02d  %s  %d:%02d:00", year,
						day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH),
						WEEKS[day.get(Calendar.DAY_OF_WEEK) - 1], hourView.getCurrentItem(),
						minuteView.getCurrentItem()));
				AbDialogUtil.removeDialog(context);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(context);
			}
		});
	}

	/** The index-th day (from 0) of the year. */
	private static Calendar dayOf(int year, int index) {
		Calendar day = new GregorianCalendar(year, Calendar.JANUARY, 1);
		day.add(Calendar.DAY_OF_YEAR, index);
		return day;
	}

	private static List<String> daysOf(int year) {
		List<String> days = new ArrayList<String>();
		Calendar day = new GregorianCalendar(year, Calendar.JANUARY, 1);
		while (day.get(Calendar.YEAR) == year) {
			days.add((day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日 "
					+ WEEKS[day.get(Calendar.DAY_OF_WEEK) - 1]);
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		return days;
	}
}
