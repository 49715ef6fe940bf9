/*
 * Keeps unsent training records in a file. upload appends the new record, saves the list and then
 * sends every record that is not already in flight. A record's key is its time joined with its
 * programDailyId, and sending holds the keys of requests still under way. On success the first
 * matching record is removed from the file; on failure it stays for the next upload. Work on the
 * set and the file is done under the instance lock.
 */
package com.talrizo.core.manager.record;

import android.content.Context;

import com.talrizo.core.bean.TrainRecord;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.util.FileCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uploads finished trainings to the server. Each record is kept in a file until the server has
 * taken it, so a record made offline goes up with the next upload.
 */
public class TrainRecordUploader {

    private static final String KEY = "KEY_FILE_PENDING_TRAIN_RECORDS";
    private static final TrainRecordUploader instance = new TrainRecordUploader();

    private final Set<String> sending = new HashSet<String>();

    public static TrainRecordUploader getInstance() {
        return instance;
    }

    public synchronized void upload(Context context, TrainRecord record) {
        // A time of 0 is replaced with the current milliseconds, because the time is part of the
        // record's key.
        if (record.getTime() == 0) {
            record.setTime(System.currentTimeMillis());
        }
        List<TrainRecord> pending = pending(context);
        pending.add(record);
        FileCache.save(context, KEY, pending);
        for (TrainRecord r : pending) {
            // add returns false when a request for that key is still pending, so the record is
            // skipped. For example, with two saved records, the first in flight, and a new third,
            // only the second and third are sent.
            if (sending.add(id(r))) {
                send(context, r);
            }
        }
    }

    private List<TrainRecord> pending(Context context) {
        List<TrainRecord> list = FileCache.loadList(context, KEY, TrainRecord.class);
        return list != null ? list : new ArrayList<TrainRecord>();
    }

    private static String id(TrainRecord r) {
        // Example: time 5000 and daily id 12 give "5000:12"; two records with the same pair count
        // as the same record.
        return r.getTime() + ":" + r.getProgramDailyId();
    }

    private void send(final Context context, final TrainRecord r) {
        HttpRequest request = new HttpRequest(context, "/user/train/record")
                .put("planId", r.getPlanId()).put("planItemId", r.getPlanItemId())
                .put("costTime", r.getCostTime()).put("kcal", r.getKcal()).put("trainType", r.getTrainType())
                .put("programId", r.getProgramId()).put("programDailyId", r.getProgramDailyId()).put("time", r.getTime());
        HttpClient.execute(request, ResultUtils.class, new HttpClient.ResponseCallback<ResultUtils>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ResultUtils result) {
                synchronized (TrainRecordUploader.this) {
                    // Removed on every answer, so a failed record can be sent again by the next
                    // upload.
                    sending.remove(id(r));
                    if (ResultUtils.isSuccess(result)) {
                        // Reloads the file rather than using a kept list, because uploads may have
                        // added records in the meantime.
                        List<TrainRecord> list = pending(context);
                        for (int i = 0; i < list.size(); i++) {
                            if (id(list.get(i)).equals(id(r))) {
                                list.remove(i);
                                // Removes only the first match, so a record saved twice with the
                                // same key leaves one copy behind.
                                break;
                            }
                        }
                        FileCache.save(context, KEY, list);
                    }
                }
            }
        });
    }
}
