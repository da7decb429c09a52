/*
 * Installs a process-wide crash handler that, while tracking is on, turns an uncaught throwable
 * and its chain of causes into a fatal exception event. Creating the single instance saves
 * whatever default handler was already installed and replaces it with this one. The first call to
 * getInstance does this, through the holder class. Between startExceptionTracking and
 * stopExceptionTracking, crashes that have at least one frame from the SDK package are sent to
 * CFAnalyticsService. Every crash is then passed on to the saved handler, or ends the process when
 * there was none.
 */
package com.cashfree.pg.cf_analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.crash.CFLoggedExceptionValues;
import com.cashfree.pg.cf_analytics.crash.CFStackTraceFrame;
import com.cashfree.pg.cf_analytics.crash.Level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class CFAnalyticsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Crashes are recorded only while this is true; the token must also be non-null for an event
     * to be built.
     */
    private boolean isTracking = false;
    private String token;

    /**
     * The default handler that was installed before this one, kept so that crashes still reach it
     * after recording.
     */
    private final Thread.UncaughtExceptionHandler rootHandler;

    /**
     * This runs once, when the holder class first loads, so the saved handler is whatever was the
     * default at that moment.
     */
    private CFAnalyticsUncaughtExceptionHandler() {
        rootHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CFAnalyticsUncaughtExceptionHandler getInstance() {
        return CFAnalyticsUncaughtExceptionHandlerHelper.cfAnalyticsUncaughtExceptionHandler;
    }

    public void startExceptionTracking(String token) {
        isTracking = true;
        this.token = token;
    }

    public void stopExceptionTracking() {
        isTracking = false;
        token = null;
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        if(isTracking) {
            long threadID = thread.getId();
            List<CFLoggedExceptionValues> cfLoggedExceptionValues = new ArrayList<>();
            // Extract stack traces, transform them and generate exception values
            Throwable presentThrowable = throwable;
            boolean crashToBeAccepted = false;
            // Walks the cause chain from the thrown object inward, so for A caused by B the list
            // becomes [A, B].
            while (presentThrowable != null) {
                ArrayList<CFStackTraceFrame> cfStackTraceFrames = new ArrayList<>();
                for (StackTraceElement stackTraceElement : presentThrowable.getStackTrace()) {
                    CFStackTraceFrame cfStackTraceFrame = new CFStackTraceFrame(
                            stackTraceElement.getMethodName(),
                            stackTraceElement.getClassName(),
                            stackTraceElement.getFileName(),
                            stackTraceElement.getFileName(),
                            stackTraceElement.getLineNumber()
                    );
                    // A single frame from the SDK package anywhere in the chain is enough to
                    // accept the whole crash; frames from other code are still kept, just not
                    // flagged.
                    if(cfStackTraceFrame.getModule().contains("com.cashfree.pg")) {
                        crashToBeAccepted = true; // In SDK crash has happened
                        cfStackTraceFrame.setInApp(true); // A stacktrace in SDK
                    }
                    cfStackTraceFrames.add(cfStackTraceFrame);
                }
                // getStackTrace lists the throw site first, so reversing puts the outermost caller
                // first and the throw site last, which getCulprit relies on.
                Collections.reverse(cfStackTraceFrames);
                cfLoggedExceptionValues.add(new CFLoggedExceptionValues(
                        presentThrowable.getClass().getSimpleName(),
                        presentThrowable.getMessage(),
                        presentThrowable.getClass().getPackage() != null ? presentThrowable.getClass().getPackage().getName() : "unknown",
                        cfStackTraceFrames, threadID
                ));
                presentThrowable = presentThrowable.getCause();
            }
            // Check if crash has to be added and do it
            if (crashToBeAccepted && token != null) {
                // The last entry is the innermost cause, B in the [A, B] example, so that is the
                // entry marked unhandled and used for the culprit.
                int exceptionsSize = cfLoggedExceptionValues.size();
                // Mark the last exception as not handled
                cfLoggedExceptionValues.get(exceptionsSize - 1).setHandled(false);
                // Create a logged exception object
                CFLoggedException  cfLoggedException = new CFLoggedException(
                        token,
                        listToJsonArray(cfLoggedExceptionValues).toString(),
                        Level.fatal.name(),
                        getCulprit(cfLoggedExceptionValues.get(exceptionsSize - 1)),
                        System.currentTimeMillis()
                );
                // Add it to service
                CFAnalyticsService.getInstance().addExceptionEvent(cfLoggedException);
            }
        }

        // Pass on to the previous handler or exit
        exitSystem(thread, throwable);
    }

    /**
     * Reached on every crash, tracked or not, so recording never swallows the crash.
     */
    private void exitSystem(@NonNull Thread thread, @NonNull Throwable throwable) {
        if(rootHandler != null) rootHandler.uncaughtException(thread, throwable);
        else System.exit(10);
    }

    private JSONArray listToJsonArray(@Nullable List<CFLoggedExceptionValues> list) {
        JSONArray jsonArray = new JSONArray();
        if (list != null) {
            for (IConversion iConversion : list) {
                jsonArray.put(iConversion.toJSON());
            }
        }
        return jsonArray;
    }

    /**
     * After the reversal, the last frame is where the throwable was thrown, giving text like
     * "module in function".
     */
    private String getCulprit(CFLoggedExceptionValues cfLoggedExceptionValues) {
        int tracesSize = cfLoggedExceptionValues.getStacktraces().size();
        CFStackTraceFrame frame = cfLoggedExceptionValues.getStacktraces().get(tracesSize - 1);
        return frame.getModule() + " in " + frame.getFunction();
    }

    private static class CFAnalyticsUncaughtExceptionHandlerHelper {
        private static final CFAnalyticsUncaughtExceptionHandler cfAnalyticsUncaughtExceptionHandler = new CFAnalyticsUncaughtExceptionHandler();
    }

}
