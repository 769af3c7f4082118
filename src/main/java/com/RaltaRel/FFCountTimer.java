/*
 * Countdown that marks a back-press window: constructing it sets the shared static flag, and
 * finishing the countdown clears it.
 */
package com.RaltaRel;

import android.os.CountDownTimer;

public class FFCountTimer extends CountDownTimer
{
    public static boolean isBackButtonTwiceClicked =false;

    public FFCountTimer(long startTime, long interval)
    {
         super(startTime, interval);
        isBackButtonTwiceClicked = true;
    }

    @Override
    public void onFinish() {
         isBackButtonTwiceClicked = false;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

}
