/*
 * Builds its header, week-day row and a fixed 6 by 7 grid of DayCell views once, in the
 * constructor; afterwards only refresh rewrites their texts and bindings. Two Calendars drive it:
 * shownMonth decides which month the grid shows and moves with the arrows, selectedDate decides
 * which cell is filled and changes on a tap or setSelectedDate. Event days are kept as dayKey
 * integers in a set, so each cell tests its day with one lookup. setSelectedDate, initEvents,
 * updateColors, the arrows and a tap all end in refresh, which reads the current locale and
 * branding colours each time.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnSelectDateListener;
import com.pridalor.nm.model.Branding;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The events calendar: one month at a time (previous / next buttons in its header), weeks
 * starting on the locale's first day. Days with events carry a dot, today is bold, the selected
 * day is drawn on the brand colour. Tapping a day selects it and tells the listener whether that
 * day has events. Built in code; the width fills its parent.
 */
public class MonthView extends LinearLayout {

    /**
     * Six rows fit every month: 31 days starting in the last column need 6 blanks plus 31 cells,
     * 37 in all, more than five rows hold.
     */
    private static final int WEEKS = 6;
    private static final int DAYS = 7;

    /**
     * May be null; onDayTapped checks before calling it.
     */
    private final OnSelectDateListener listener;
    /**
     * Days having events, as year * 10000 + month * 100 + day.
     */
    private final HashSet<Integer> eventDays = new HashSet<>();

    private Calendar selectedDate;
    /**
     * First day of the month shown.
     */
    private Calendar shownMonth;

    private TextView tvTitle;
    private TextView tvPrevious;
    private TextView tvNext;
    /**
     * Cells are stored row by row: index = week * 7 + column.
     */
    private final TextView[] tvWeekDays = new TextView[DAYS];
    private final DayCell[] cells = new DayCell[WEEKS * DAYS];

    public MonthView(Context context, Calendar[] eventDates, OnSelectDateListener listener) {
        super(context);
        this.listener = listener;

        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(dp(8), 0, dp(8), dp(8));

        // Starts with today selected and its month shown.
        selectedDate = Lib.cloneOnlyDate(Calendar.getInstance());
        shownMonth = firstOfMonth(selectedDate);

        // Views are built before setEvents and updateColors, because updateColors ends in refresh,
        // which fills tvTitle and the cells.
        buildHeader(context);
        buildWeekDays(context);
        buildGrid(context);

        setEvents(eventDates);
        updateColors();
    }

    /**
     * The selected day at 00:00:00.000, equal to Lib.cloneOnlyDate of any time that day.
     */
    public Calendar getSelectedDate() {
        return Lib.cloneOnlyDate(selectedDate);
    }

    /**
     * Selects the day and shows its month, without telling the listener. null selects today.
     */
    public void setSelectedDate(Calendar date) {
        selectedDate = Lib.cloneOnlyDate(date != null ? date : Calendar.getInstance());
        shownMonth = firstOfMonth(selectedDate);
        refresh();
    }

    /**
     * Replaces the days marked as having events.
     */
    public void initEvents(Calendar[] eventDates) {
        setEvents(eventDates);
        refresh();
    }

    /**
     * Redraws with the current theme colours (after a day/night switch).
     */
    public void updateColors() {
        // The title and both arrows share the light variant of the dark brand colour.
        int titleColor = CustomColor.make(Branding.appDefaultColorDark).getLightColor();
        tvTitle.setTextColor(titleColor);
        tvPrevious.setTextColor(titleColor);
        tvNext.setTextColor(titleColor);

        int weekDayColor = CustomColor.make(Color.GRAY).getLightColor();
        for (TextView tv : tvWeekDays) {
            tv.setTextColor(weekDayColor);
        }
        refresh();
    }

    /**
     * A null array leaves no event days; null entries are skipped and repeated days collapse into
     * one key.
     */
    private void setEvents(Calendar[] eventDates) {
        eventDays.clear();
        if (eventDates != null) {
            for (Calendar date : eventDates) {
                if (date != null) {
                    eventDays.add(dayKey(date));
                }
            }
        }
    }

    private void buildHeader(Context context) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        tvPrevious = headerButton(context, "\u2039");
        tvPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the shown month moves, not the selection; Calendar carries the year, so
                // January 2024 becomes December 2023.
                shownMonth.add(Calendar.MONTH, -1);
                refresh();
            }
        });
        header.addView(tvPrevious, new LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));

        tvTitle = new TextView(context);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Weight 1 with width 0 gives the title all width left between the two 48 dp buttons.
        header.addView(tvTitle, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        tvNext = headerButton(context, "\u203A");
        tvNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, 1);
                refresh();
            }
        });
        header.addView(tvNext, new LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView headerButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        button.setClickable(true);
        return button;
    }

    private void buildWeekDays(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));

        for (int i = 0; i < DAYS; i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvWeekDays[i] = tv;
            // Width 0 and weight 1 split the row into seven equal columns; the grid rows use the
            // same rule.
            row.addView(tv, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private void buildGrid(Context context) {
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

            for (int day = 0; day < DAYS; day++) {
                final DayCell cell = new DayCell(context);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank cells have a null date, so a tap there is ignored.
                        if (cell.date != null) {
                            onDayTapped(cell.date);
                        }
                    }
                });
                cells[week * DAYS + day] = cell;
                row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
    }

    private void onDayTapped(Calendar date) {
        selectedDate = Lib.cloneOnlyDate(date);
        refresh();
        if (listener != null) {
            // The argument is true when the tapped day has no events.
            listener.onSelectDate(!eventDays.contains(dayKey(selectedDate)));
        }
    }

    /**
     * Fills the header, week-day names and day cells for shownMonth.
     */
    private void refresh() {
        // Guards calls made before buildHeader has run.
        if (tvTitle == null) {
            return;
        }

        // Format and locale are read on every refresh, so a locale change shows on the next
        // redraw.
        SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy", Lib.getLocale());
        tvTitle.setText(Lib.capitalizeFirstLetter(titleFormat.format(shownMonth.getTime())));

        int firstDayOfWeek = Calendar.getInstance(Lib.getLocale()).getFirstDayOfWeek();
        String[] weekDayNames = new DateFormatSymbols(Lib.getLocale()).getShortWeekdays();
        for (int i = 0; i < DAYS; i++) {
            // Maps column i to a Calendar weekday, 1 (Sunday) to 7 (Saturday). With Monday (2)
            // first, column 0 gives (1+0)%7+1 = 2 and column 6 gives (1+6)%7+1 = 1, Sunday; the
            // names array is indexed 1 to 7.
            int weekDay = (firstDayOfWeek - 1 + i) % DAYS + 1;
            tvWeekDays[i].setText(weekDayNames[weekDay]);
        }

        // Blank cells before day 1. A month starting on Wednesday (4) with Monday (2) first gives
        // (4-2+7)%7 = 2; adding DAYS keeps it non-negative, so a Sunday (1) start gives 6.
        int leadingBlanks = (shownMonth.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS) % DAYS;
        int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Days are compared by key, so the time of day never matters.
        int todayKey = dayKey(Calendar.getInstance());
        int selectedKey = dayKey(selectedDate);

        for (int i = 0; i < cells.length; i++) {
            // Cells before day 1 or after the last day are bound blank.
            int dayOfMonth = i - leadingBlanks + 1;
            DayCell cell = cells[i];
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cell.bind(null, false, false, false);
            } else {
                // Each cell gets its own Calendar; shownMonth stays unchanged.
                Calendar date = (Calendar) shownMonth.clone();
                date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                int key = dayKey(date);
                cell.bind(date, key == selectedKey, key == todayKey, eventDays.contains(key));
            }
        }
    }

    private static Calendar firstOfMonth(Calendar date) {
        Calendar first = Lib.cloneOnlyDate(date);
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first;
    }

    /**
     * MONTH is zero-based, so 15 March 2024 gives 2024*10000 + 2*100 + 15 = 20240215; month and
     * day stay below 100, so keys never collide.
     */
    private static int dayKey(Calendar date) {
        return date.get(Calendar.YEAR) * 10000 + date.get(Calendar.MONTH) * 100 + date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Converts dp to whole pixels for this display, rounding to nearest.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * A day of the grid: its number in a circle (filled when selected) and an event dot below.
     */
    private class DayCell extends LinearLayout {
        /**
         * null for a blank cell.
         */
        Calendar date;
        final TextView tvDay;
        final View eventDot;
        /**
         * Each cell owns its two drawables and recolours them on every bind instead of creating
         * new ones.
         */
        final GradientDrawable circle = new GradientDrawable();
        final GradientDrawable dot = new GradientDrawable();

        DayCell(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);

            circle.setShape(GradientDrawable.OVAL);
            dot.setShape(GradientDrawable.OVAL);

            tvDay = new TextView(context);
            tvDay.setGravity(Gravity.CENTER);
            tvDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // A 30 dp square, so the oval background draws as a circle.
            addView(tvDay, new LayoutParams(dp(30), dp(30)));

            eventDot = new View(context);
            eventDot.setBackground(dot);
            LayoutParams dotParams = new LayoutParams(dp(5), dp(5));
            dotParams.topMargin = dp(2);
            addView(eventDot, dotParams);
        }

        void bind(Calendar date, boolean selected, boolean today, boolean hasEvents) {
            this.date = date;
            if (date == null) {
                tvDay.setText("");
                tvDay.setBackground(null);
                // INVISIBLE, not GONE, keeps the dot's space so every row keeps the same height.
                eventDot.setVisibility(INVISIBLE);
                setClickable(false);
                return;
            }
            setClickable(true);

            tvDay.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
            // Colours are read on every bind, so updateColors picks up theme changes through
            // refresh.
            int brandColor = CustomColor.make(Branding.appDefaultColor).getLightColor();
            int accentColor = CustomColor.make(Branding.appAccentColor).getLightColor();

            // Selection wins over today: a selected today is white on the brand circle, though
            // still bold.
            if (selected) {
                circle.setColor(brandColor);
                tvDay.setBackground(circle);
                tvDay.setTextColor(Color.WHITE);
            } else {
                tvDay.setBackground(null);
                tvDay.setTextColor(today ? accentColor : CustomColor.make(Color.BLACK).getBlackColor());
            }
            int style = today ? Typeface.BOLD : Typeface.NORMAL;
            // The typeface changes only when the style differs, so unchanged cells skip
            // setFontToView on every refresh.
            if (tvDay.getTypeface() == null || tvDay.getTypeface().getStyle() != style) {
                tvDay.setTypeface(Typeface.create(tvDay.getTypeface(), style));
                // The branded face for that style, once branding fonts are loaded.
                StartupActivity.setFontToView(tvDay);
            }

            dot.setColor(accentColor);
            // The dot keeps the accent colour and shows only on days with events.
            eventDot.setVisibility(hasEvents ? VISIBLE : INVISIBLE);
        }
    }
}
