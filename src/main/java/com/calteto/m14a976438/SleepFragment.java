/*
 * Lets the user set a sleep timer of up to 23 hours 59 minutes and shows its countdown.
 * ConfigSingleton keeps the sleep timer itself, and this fragment runs a second CountDownTimer
 * only to draw the remaining time. When the view is rebuilt, that display timer restarts from
 * getCountDownRemains. The button label doubles as state: "Stop" means the countdown is showing,
 * "Start" means the pickers are.
 */
package com.calteto.m14a976438;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView sleepTimer;
    /**
     * Display-only countdown, replaced on each start and set to null when it finishes.
     */
    CountDownTimer countDownTimer;
    Button timerBtn;
    TextView minuteText;
    TextView hourText;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // Hour & Minute Pickers are restricted to 0-23 hours and 0-59 mins
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // If a sleep timer is already pending...
        if (config.getCountDownTimer() != null) {
            hidePickers();
            // The display restarts from what remains on ConfigSingleton's timer, not from the
            // picker values.
            startTimer(config.getCountDownRemains());
        }else {
            showPickers();
        }

        // Toggle between start/stop
        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares against the labels set by hidePickers and showPickers, so the text is
                // the only toggle state.
                if ("Stop".equals(timerBtn.getText().toString())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    // Stop cancels both ConfigSingleton's timer and the display countdown.
                    countDownTimer.cancel();
                }else {
                    hidePickers();
                    showMsg();
                    // Hours and minutes become milliseconds; for example, 1 h 30 min gives
                    // 3,600,000 + 1,800,000 = 5,400,000 ms. The same value goes to both
                    // ConfigSingleton and the display timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }

    /**
     * 
     * @param remainingTime - The amount of time the app will continue to play for
     */
    private void startTimer(long remainingTime) {
        // Ticks once per second, and each tick renders the milliseconds left.
        countDownTimer = new CountDownTimer(remainingTime, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each field subtracts the larger units. For example, 5,025,000 ms gives 1 hour,
                // 83 - 60 = 23 minutes and 5025 - 4980 = 45 seconds, shown as 01:23:45.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field keeps onDestroyView from cancelling a timer that has already
                // finished.
                countDownTimer = null;
                showPickers();
            }

        }.start();
    }


    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg() {
        // Shown when a timer is started; OK only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    @Override
    public void onDestroyView() {
        // The countdown only drives these views; reopening the screen starts it again from what
        // ConfigSingleton's timer has left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
