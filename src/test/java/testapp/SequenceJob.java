package testapp;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.calvodex.apminsight.agent.api.ApmTracker;

/** Application code for the sequence rules: nested steps of set lengths, and a job that may fail. */
public class SequenceJob {

    @ApmRootTracker(txnName = "nested-job")
    public static void nested() throws InterruptedException {
        outer();
    }

    @ApmTracker
    static void outer() throws InterruptedException {
        quick();
        step(50);
    }

    @ApmTracker
    static void quick() {
    }

    @ApmTracker
    static void step(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @ApmRootTracker(txnName = "traced-job")
    public static void traced(long millis, boolean fail) throws InterruptedException {
        step(millis);
        if (fail) {
            throw new IllegalStateException("traced job failed");
        }
    }
}
