/*
 * Sends both lists as list parameters on /program/submitPlans; for example, programIds [3, 7] with
 * dailyIds [12, 40] says that program 3 is at daily 12 and program 7 at daily 40.
 */
package com.talrizo.core.api.program.request;

import android.content.Context;

import com.talrizo.core.network.http.HttpRequest;

import java.util.List;

/**
 * Tells the server which daily each joined program is at; the two lists are index-aligned.
 */
public class SubmitPlansRequest extends HttpRequest {

    public SubmitPlansRequest(Context context, List<Integer> programIds, List<Integer> dailyIds) {
        super(context, "/program/submitPlans");
        putList("programIds", programIds);
        putList("dailyIds", dailyIds);
    }
}
