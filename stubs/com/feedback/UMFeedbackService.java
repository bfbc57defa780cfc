// Stand-in for the outside feedback service: no registry serves it. The call only logs.
package com.feedback;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
    public static void enableNewReplyNotification(Context context, NotificationType type) {
        Log.i("UMFeedbackService", "enableNewReplyNotification " + type);
    }
}
