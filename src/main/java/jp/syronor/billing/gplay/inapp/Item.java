/*
 * Counts timeout ticks on a Handler: each message 0 increments count and schedules the next tick
 * one second later, until count passes 30, when it calls activity.onTimeout and stops.
 */
package jp.syronor.billing.gplay.inapp;

import android.os.Handler;
import android.os.Message;

/**
 * syronorBillingV3Actのタイムアウト。1秒毎に数え、30秒でactivity.onTimeout()を呼んで止まります。
 */
public final class Item extends Handler {

	final syronorBillingV3Act activity;
	int count = 0;

	public Item(syronorBillingV3Act activity) {
		super();
		this.activity = activity;
	}

	/**
	 * タイムアウトカウント停止
	 */
	public final void cancelTimeout() {
		removeMessages(0);
	}

	/**
	 * タイムアウトカウント開始
	 *
	 * @param msec 次のカウントまでの時間
	 */
	public final void scheduleTimeout(long msec) {
		// Removing any pending message 0 first keeps only one tick queued, so repeated calls do
		// not speed up the count.
		removeMessages(0);
		Message msg = obtainMessage(0);
		sendMessageDelayed(msg, msec);
	}

	@Override
	public final void handleMessage(Message msg) {
		count++;
		// onTimeout is called on the tick that makes count 31; the ticks then stop, since nothing
		// is rescheduled.
		if (count > 30) { // 1000*30 = 30sec
			activity.onTimeout();
			return;
		}
		scheduleTimeout(1000);
	}
}
