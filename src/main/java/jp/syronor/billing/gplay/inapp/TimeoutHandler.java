/*
 * Runs a one-second tick for syronorBillingAct: each message increments count and calls
 * onTimerTick. The next tick is always rescheduled and count is never reset, so once count exceeds
 * 30, onTimerExpired is called on every later tick.
 */
package jp.syronor.billing.gplay.inapp;

import android.os.Handler;
import android.os.Message;

public final class TimeoutHandler extends Handler {

	final syronorBillingAct activity;
	int count = 0;

	/**
	 * 引数付きコンストラクタ
	 * 
	 * @param timeoutListener
	 */
	public TimeoutHandler(syronorBillingAct timeoutListener) {
		super();
		activity = timeoutListener;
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
	 * @param msec タイムアウトまでの時間を設定
	 */
	public final void scheduleTimeout(long msec) {
		// Removing pending what-0 messages first keeps at most one tick queued, so repeated calls
		// restart the delay instead of adding ticks.
		removeMessages(0);
		Message msg = obtainMessage(0);
		sendMessageDelayed(msg, msec);
	}

	/**
	 * 1秒毎の呼び出し
	 */
	@Override
	public final void handleMessage(Message msg) {
		count++;
		//activityのonTimerTick()メソッドを呼び出す
		activity.onTimerTick();

		if (count > 30) { // 1000*30 = 30sec
			//activityのタイムアウトメソッドを呼び出す
			activity.onTimerExpired();
		}

		// scheduleTimeout
		if (this != null) {
			scheduleTimeout(1000);
		}
	}

}
