package com.cymelia.docushare.android.helpers.progress;

public class ProgressHelper {
	
	private long endValue;
	private long currentValue;
	private int step;
	private int lastCheckPoint;
	private Listener listener;
	
	public ProgressHelper(final int step, final long endValue, final Listener listener) {
		// Step is in percent and must be 1 to 100.
		if (step < 1 || step > 100) {
			throw new IllegalArgumentException("unexpected step (" + step + ")");
		}
		this.step = step;
		this.listener = listener;
		this.endValue = endValue;
	}

	/**
	 * Reports at most one checkpoint per call, always a multiple of step above the last one and
	 * never past the progress. Example: step 10, last 0, progress jumps to 25: reports 20.
	 */
	public void processAdvance(final int advance) {
		currentValue += advance;
		int currentProgress = (int) (100.0F * currentValue / endValue);
		if (lastCheckPoint != currentProgress) {
			if (step == 1) {
				listener.onProgressCheckPoint(currentProgress, currentValue);
				lastCheckPoint = currentProgress;
			} else if (currentProgress - lastCheckPoint >= step) {
				int nextCheckPoint = lastCheckPoint;
				do {
					nextCheckPoint += step;
				} while (nextCheckPoint + step <= currentProgress);
				listener.onProgressCheckPoint(nextCheckPoint, currentValue);
				lastCheckPoint = nextCheckPoint;
			}
		}
	}
	
	public interface Listener {
		void onProgressCheckPoint(final int progressPercent, final long value);
	}
}
