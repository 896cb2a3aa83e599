/*
 * Runs on the UI thread at each timer tick. It cancels the timer once the viewer has moved to
 * another index, or once the watched entry's image exists, after displaying it.
 */
package com.cyvarix.webcams;

import android.view.View;

class RefreshRunnable implements Runnable
{
	final RefreshTimerTask task;

	RefreshRunnable(RefreshTimerTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		if(task.startIndex != HistoryViewActivity.currentIndex)
		{
			task.timer.cancel();
			task.timer.purge();
			return;
		}

		if(HistoryActivity.historyEntries.get(task.startIndex).image != null)
		{
			task.activity.imageView.setImageDrawable(HistoryActivity.historyEntries.get(task.startIndex).image);

			task.activity.imageView.setVisibility(View.VISIBLE);
			task.activity.progressBar.setVisibility(View.GONE);

			task.timer.cancel();
			task.timer.purge();
		}
	}
}
