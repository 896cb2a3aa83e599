/*
 * Timer task that records the viewer's index when it is built and, on each tick, posts a
 * RefreshRunnable to the activity's UI thread.
 */
package com.cyvarix.webcams;

import java.util.Timer;
import java.util.TimerTask;

class RefreshTimerTask extends TimerTask
{
	final int startIndex = HistoryViewActivity.currentIndex;
	final HistoryViewActivity activity;
	final Timer timer;

	RefreshTimerTask(HistoryViewActivity context, Timer timer)
	{
		super();
		this.activity = context;
		this.timer = timer;
	}

	@Override
	public void run()
	{
		activity.runOnUiThread(new RefreshRunnable(this));
	}
}
