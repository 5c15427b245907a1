package com.melsatra.insta360.export.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exports pictures through the batch composer. Each enqueued request runs as a BatchTaskImp, which
 * broadcasts its end (FINISH, CANCEL or ERROR, with the request's id). register() receives those
 * broadcasts on the handler's thread, and each goes to the listener of the request it names.
 */
public class ExportManager {
    private static final String TAG = "ExportManager";
    public static final String ACTION_FINISH = "com.melsatra.insta360.export.FINISH";
    public static final String ACTION_CANCEL = "com.melsatra.insta360.export.CANCEL";
    public static final String ACTION_ERROR = "com.melsatra.insta360.export.ERROR";

    private final Context mContext;
    private final Handler mHandler;
    /** The running tasks; each removes itself when it ends. */
    private final Map<ITask, String> mTaskMap = new ConcurrentHashMap<>();
    private final Map<String, Request> mRequests = new ConcurrentHashMap<>();
    private final Map<String, OnExportListener> mListeners = new ConcurrentHashMap<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            Request request = id == null ? null : mRequests.remove(id);
            OnExportListener listener = id == null ? null : mListeners.remove(id);
            if (request == null || listener == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_FINISH.equals(action)) {
                listener.onComplete(request.getOutput());
            } else if (ACTION_CANCEL.equals(action)) {
                listener.onCancel(request.getOutput());
            } else {
                listener.onError(request.getOutput(), intent.getIntExtra("error", -1));
            }
        }
    };

    public ExportManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /** Starts receiving the tasks' broadcasts, which stay inside this app. */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FINISH);
        filter.addAction(ACTION_CANCEL);
        filter.addAction(ACTION_ERROR);
        mContext.registerReceiver(mReceiver, filter, null, mHandler, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Queues the request on the composer; listener hears how it ends. */
    public void enqueue(Request request, OnExportListener listener) {
        mRequests.put(request.getId(), request);
        mListeners.put(request.getId(), listener);
        BatchTaskImp task = new BatchTaskImp(mContext, mTaskMap, request);
        mTaskMap.put(task, request.getId());
        Log.i(TAG, "enqueue " + request.getId() + ": " + request.getInput() + " -> " + request.getOutput());
        task.start();
    }
}
