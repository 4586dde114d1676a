/*
 * Sends each progress call to one or two ProgressBars, skipping any that are null. Its methods are
 * synchronized on the wrapper, so calls from different threads run one at a time.
 * incrementDownloadProgressBy holds back small steps until they add up to 0.5% of max. It then
 * applies them to the secondary progress of a SeekBar and to the primary progress of other bars.
 * setMax should come first, because max is the divisor in that check.
 */
package com.elvovia.ui;

import android.widget.ProgressBar;
import android.widget.SeekBar;

/**
 * A wrapper class that allows you to have two progress bars for everywhere you set progressbar,
 * secondaryProgress values
 */
public class ProgressBarWrapper {

    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private boolean isSeekBar1;
    private boolean isSeekBar2;
    /**
     * Stored as a double so the ratio check divides without integer truncation; it stays 0 until
     * setMax.
     */
    private double max;

    /**
     * Holds increments not yet shown.
     */
    private int pendingDiff = 0;

    //Can have two
    public ProgressBarWrapper(ProgressBar progressBar1, ProgressBar progressBar2) {
        this.progressBar1 = progressBar1;
        this.progressBar2 = progressBar2;
        // Checked once here to choose which progress incrementDownloadProgressBy moves.
        this.isSeekBar1 = progressBar1 instanceof SeekBar;
        this.isSeekBar2 = progressBar2 instanceof SeekBar;
    }

    /**
     * The second bar stays null, so every method updates only this one.
     */
    public ProgressBarWrapper(ProgressBar progressBar1) {
        this.progressBar1 = progressBar1;
        this.isSeekBar1 = progressBar1 instanceof SeekBar;
    }

    public synchronized void setMax(int max) {
        if(progressBar1 != null) {
            progressBar1.setMax(max);
        }
        if(progressBar2 != null) {
            progressBar2.setMax(max);
        }
        this.max = max;
    }

    public synchronized void setProgress(int progress){
        if(progressBar1 != null) {
            progressBar1.setProgress(progress);
        }
        if(progressBar2 != null) {
            progressBar2.setProgress(progress);
        }

    }

    public synchronized void setSecondaryProgress(int secondaryProgress){
        if(progressBar1 != null) {
            progressBar1.setSecondaryProgress(secondaryProgress);
        }
        if(progressBar2 != null) {
            progressBar2.setSecondaryProgress(secondaryProgress);
        }
    }

    // Small increments are accumulated until they reach 0.5% of max
    public synchronized void incrementDownloadProgressBy(int diff) {
        // With max 10000 the threshold is 50. Steps of 20 give pending totals of 20 and 40, and
        // the third step flushes 60. Before setMax, max is 0 and the ratio is Infinity or NaN,
        // neither of which is below .005, so every step applies at once.
        if((diff + pendingDiff) / max < .005) {
            pendingDiff += diff;
            return;
        }
        // The held amount is added in and reset, so no step is lost.
        diff  += pendingDiff;
        pendingDiff = 0;
        if(progressBar1 != null) {
            // SeekBars receive this as secondary progress, leaving their primary progress
            // untouched.
            if (isSeekBar1)
                progressBar1.incrementSecondaryProgressBy(diff);
            else
                progressBar1.incrementProgressBy(diff);
        }
        if(progressBar2 != null) {
            if (isSeekBar2)
                progressBar2.incrementSecondaryProgressBy(diff);
            else
                progressBar2.incrementProgressBy(diff);
        }
    }

    /**
     * Applied immediately with no batching, always to primary progress.
     */
    public synchronized void incrementProgressBy(int diff){
        if(progressBar1 != null) {
            progressBar1.incrementProgressBy(diff);
        }
        if(progressBar2 != null) {
            progressBar2.incrementProgressBy(diff);
        }
    }

    public synchronized void incrementSecondaryProgressBy(int diff){
        if(progressBar1 != null) {
            progressBar1.incrementSecondaryProgressBy(diff);
        }
        if(progressBar2 != null) {
            progressBar2.incrementSecondaryProgressBy(diff);
        }
    }
}
