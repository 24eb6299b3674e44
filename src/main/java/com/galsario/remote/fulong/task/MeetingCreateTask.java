/*
 * Registers a meeting with the service in one request. At step 0 it sends a service-track request
 * built from the meeting id and level. The reply at step NEXT_STEP, like every step, goes to the
 * base task's handler, whose result is returned.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;
import com.galsario.remote.fulong.request.ServiceTrackRequest;

public class MeetingCreateTask extends FulongTask {

    private final static int NEXT_STEP = 1;

    private final String meetingId;
    private final int sessionType = 2;
    private final int flagValue = 0;
    private int kind = 2;
    private int level = 2;

    public MeetingCreateTask(FulongSettings settings, String meetingId, int kind, int level) {
        super(settings);
        this.meetingId = meetingId;
        // kind and level start at 2 in their declarations, but this constructor always overwrites
        // both with the caller's values.
        this.kind = kind;
        this.level = level;
    }

    @Override
    protected boolean onHttpResponse(int step, StHttpResult result, Response response) {

        switch (step) {
            case 0: {
                sendRequest(NEXT_STEP, new ServiceTrackRequest(getSession(), meetingId, level, 0x0,
                        "STV-" + meetingId, "Android STV meeting " + meetingId, 0x0));
                break;
            }
            case NEXT_STEP: {
                if (result == StHttpResult.RESULT_SUCC) {

                }
                break;
            }
        }

        return super.onHttpResponse(step, result, response);
    }

}
