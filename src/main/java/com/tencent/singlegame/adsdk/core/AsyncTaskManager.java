/*
 * Keeps running AsyncServiceTask instances, with their start times, in a shared static map. Once
 * start() has run, a Timer checks the map every second, gives any task older than 30 seconds a
 * timeout result and drops it. startTask registers a task and finishTask removes it. start() must
 * come first, because it creates the map that every other method locks on. stop() cancels the
 * timer and delivers a timeout to each task still tracked.
 */
package com.tencent.singlegame.adsdk.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncTaskManager {
	private static Timer monitiorTimer;
	private static TimerTask monitiorTimerTask;
	private static final long TASK_TIME_OUT = 30000;
	/**
	 * Keyed by task, so registering the same task twice just refreshes its start time.
	 */
	private static Map<AsyncServiceTask, Long> sServiceTask;// 保存着任务实例和启动时间

	public static void start() { 
		if (sServiceTask == null)
			sServiceTask = new HashMap<AsyncServiceTask, Long>();

		startServiceTaskMonitor();
	}

	public static void stop() {
		try { 
			if (monitiorTimer != null) {
				monitiorTimer.cancel();
				monitiorTimer = null;
			}
			if (monitiorTimerTask != null) {
				monitiorTimerTask.cancel();
				monitiorTimerTask = null;
			}
			
			// Holds the map lock, as startTask and finishTask do, while it goes through the tasks.
			synchronized (sServiceTask) {
				for (Map.Entry<AsyncServiceTask, Long> entry : sServiceTask
						.entrySet()) {
					AsyncServiceTask task = entry.getKey();
					task.cancelWithTimeoutResult();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void startServiceTaskMonitor() {
		if (monitiorTimer == null)
			monitiorTimer = new Timer();

		// 30秒钟超时
		if (monitiorTimerTask == null)
			monitiorTimerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (sServiceTask) {
						try {
							long now = new Date().getTime();

							List<AsyncServiceTask> rmlist = new ArrayList<AsyncServiceTask>();
							for (Map.Entry<AsyncServiceTask, Long> entry : sServiceTask
									.entrySet()) {
								long t = entry.getValue();
								// The check runs once per second, so a task times out between 30
								// and about 31 seconds after startTask; for example, a task
								// started at 1000 ms is caught on the first tick after 31000 ms.
								if (now - t > TASK_TIME_OUT) {
									AsyncServiceTask task = entry.getKey();
									rmlist.add(task);
									task.cancelWithTimeoutResult();
								}
							}
							// Removal waits until the loop ends because changing a HashMap while
							// iterating its entrySet throws ConcurrentModificationException.
							for (AsyncServiceTask task : rmlist) {
								sServiceTask.remove(task);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
		monitiorTimer.schedule(monitiorTimerTask, 0, 1000);
	}
	
	public static void startTask(AsyncServiceTask task) {
		synchronized (sServiceTask) {
			long t = new Date().getTime();
			sServiceTask.put(task, t);
		}
	}
	
	public static void finishTask(AsyncServiceTask task) {
		synchronized (sServiceTask) {
			sServiceTask.remove(task);
		}
	}
}
