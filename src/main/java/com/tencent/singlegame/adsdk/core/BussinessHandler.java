/*
 * A process-wide singleton that passes work through a background-priority handler thread onto a
 * thread pool. Each post() call queues its runnable in a five-slot list and sends one queued
 * runnable out as a MSG_RUN_TASK message. postDelay and sendMessageToLooper go straight to the
 * handler. On the handler thread, handleMessage hands the Runnable in msg.obj to the executor for
 * each known message code, so that thread only dispatches and the work runs on pool threads.
 * removeTask and removeAllTask cancel messages the handler has not yet processed.
 */
package com.tencent.singlegame.adsdk.core;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BussinessHandler implements Handler.Callback {
    private static final String TAG = "BussinessHandler";

    /**
     * Volatile so that the unlocked read in getInstance sees a fully constructed instance.
     */
    private volatile static BussinessHandler mInstance;

    private HandlerThreadEx mHandlerThread;
    private static final int MSG_RUN_TASK = 0x0101;
    private static final int MSG_COMMPET_TASK = 0x0201;
    public static final int MSG_SEND_ADLIST_REQUEST_BEFORELOGIN = 0x0301;
    public static final int MSG_SEND_ADLIST_REQUEST_AFTERLOGIN = 0x0302;

    private static ConcurrentHashMap<String, AsyncServiceTask> sRequestMap = new ConcurrentHashMap<String, AsyncServiceTask>();

    private FixedList<Runnable> mTaskList = new FixedList<Runnable>(5);

    /**
     * Static but assigned in the constructor, which getInstance lets run only once.
     */
    private static ThreadPoolExecutor executor;

    /**
     * Uses double-checked locking: once the instance exists the fast path returns without locking,
     * and the second check inside the lock stops two first callers from each building one.
     */
    public static BussinessHandler getInstance() {
        if (mInstance != null) {
            return mInstance;
        }
        synchronized (BussinessHandler.class) {
            if (mInstance != null) {
                return mInstance;
            }
            mInstance = new BussinessHandler();
            return mInstance;
        }
    }

    private BussinessHandler() {
        mHandlerThread = new HandlerThreadEx("TaskHandlerThread",
                Process.THREAD_PRIORITY_BACKGROUND, this);
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

        executor = new ThreadPoolExecutor(2, // 最小处理线程数量
                4, // 线程池中最大线程数
                1, // 闲置线程存活时间
                TimeUnit.SECONDS, // 时间单位
                queue); // 线程队列

    }

    public Handler getHandler() {
        return mHandlerThread.getHandler();
    }

    public synchronized void sendMessageToLooper(Message msg) {
        getHandler().sendMessage(msg);
    }

    public synchronized void post(Runnable runnable) {
        try {

            if (runnable != null) {
                mTaskList.add(runnable);
            }
            // Sends whatever mTaskList.remove() yields, which is not necessarily the runnable just
            // added. A null runnable adds nothing but still takes one out, and nothing is sent
            // when remove() gives null.
            Runnable excute = mTaskList.remove();
            if (excute != null) {
                Message msg = Message.obtain();
                if (msg == null) {
                    msg = new Message();
                }
                msg.obj = excute;
                msg.what = MSG_RUN_TASK;
                getHandler().sendMessage(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void postDelay(Runnable runnable, long delay) {
        getHandler().postDelayed(runnable, delay);
    }

    public void removeTask(Runnable task) {
        try {
            // Matches only MSG_RUN_TASK messages still waiting in the queue whose obj is this
            // task. Runnables already passed to the executor, or posted through postDelay, are not
            // touched.
            getHandler().removeMessages(MSG_RUN_TASK, task);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeAllTask() {
        try {
            // With a null token, this removes both the callbacks posted by postDelay and the
            // MSG_RUN_TASK messages still waiting.
            getHandler().removeCallbacksAndMessages(null);
            if (mTaskList != null) {
                mTaskList.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RUN_TASK: {
                try {
                    Runnable excute = (Runnable) msg.obj;
                    if (excute != null) {
                        executor.execute(excute);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
                break;
            // Both ad-list codes arrive through sendMessageToLooper and are handled the same way
            // as MSG_RUN_TASK. msg.obj must hold a Runnable; otherwise the cast fails and the
            // exception is only printed.
            case MSG_SEND_ADLIST_REQUEST_BEFORELOGIN: {
                try {
                    Runnable excute = (Runnable) msg.obj;
                    if (excute != null) {
                        executor.execute(excute);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
                break;
            case MSG_SEND_ADLIST_REQUEST_AFTERLOGIN: {
                try {
                    Runnable excute = (Runnable) msg.obj;
                    if (excute != null) {
                        executor.execute(excute);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
                break;
            default:
                break;
        }
        // Returning false reports the message as not consumed by this callback.
        return false;
    }
}
