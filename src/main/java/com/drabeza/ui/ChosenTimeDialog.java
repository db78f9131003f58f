/*
 * Two Calendar fields hold the range being edited. Each of the four texts opens a date or time
 * picker that writes straight into one of the Calendars and then redraws all four texts. OK
 * returns both values exactly as they stand, whatever order the user left them in. Cancel returns
 * no data.
 */
package com.drabeza.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drabeza.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the start and the end of a playback range; it opens on today from 00:00 to now and returns
 * RESULT_START_TIME and RESULT_END_TIME in Unix seconds.
 */
public class ChosenTimeDialog extends AppCompatActivity implements View.OnClickListener {
    /**
     * Both Calendars take the moment the activity object is created; onCreate then moves only the
     * start back to midnight.
     */
    private final Calendar startTime = Calendar.getInstance();
    private final Calendar endTime = Calendar.getInstance();
    private TextView txtStartDate, txtStartTime, txtEndDate, txtEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chosen_time);
        // Hours down to milliseconds are all cleared, so the start is exactly 00:00:00.000. A
        // dialog opened at 14:37:12.500 therefore starts at midnight of that day and ends at
        // 14:37:12.500.
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        txtStartDate = findViewById(R.id.txt_start_date);
        txtStartTime = findViewById(R.id.txt_start_time);
        txtEndDate = findViewById(R.id.txt_end_date);
        txtEndTime = findViewById(R.id.txt_end_time);
        Button btnOk = findViewById(R.id.btn_ok);
        Button btnCancel = findViewById(R.id.btn_cancel);

        txtStartDate.setOnClickListener(this);
        txtStartTime.setOnClickListener(this);
        txtEndDate.setOnClickListener(this);
        txtEndTime.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // This runs after the four texts are found, because showTimes writes into them.
        showTimes();
    }

    /**
     * New formatters are built on each call, in the default locale. The date and the 24-hour time
     * go into separate views.
     */
    private void showTimes() {
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        txtStartDate.setText(date.format(startTime.getTime()));
        txtStartTime.setText(time.format(startTime.getTime()));
        txtEndDate.setText(date.format(endTime.getTime()));
        txtEndTime.setText(time.format(endTime.getTime()));
    }

    /**
     * The picker's months count from 0, as Calendar's do, so the picked month goes in unchanged.
     * set(year, month, day) leaves the hour and minute alone.
     */
    private void pickDate(Calendar calendar) {
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            showTimes();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Only the hour and minute change, so the end keeps the seconds and milliseconds of the moment
     * the dialog opened. The true argument asks for a 24-hour picker.
     */
    private void pickTime(Calendar calendar) {
        new TimePickerDialog(this, (view, hourOfDay, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            showTimes();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_start_date:
                pickDate(startTime);
                break;
            case R.id.txt_start_time:
                pickTime(startTime);
                break;
            case R.id.txt_end_date:
                pickDate(endTime);
                break;
            case R.id.txt_end_time:
                pickTime(endTime);
                break;
            case R.id.btn_ok:
                Intent data = new Intent();
                // Dividing by 1000 drops the milliseconds, so an end at 14:37:12.500 is returned
                // as the second of 14:37:12. The extras are longs and must be read back as longs.
                data.putExtra("RESULT_START_TIME", startTime.getTimeInMillis() / 1000);
                data.putExtra("RESULT_END_TIME", endTime.getTimeInMillis() / 1000);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.btn_cancel:
                // No Intent is set, so a caller that gets RESULT_CANCELED has no times to read.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
