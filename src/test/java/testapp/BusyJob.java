package testapp;

/** An application thread that keeps working, for the thread profiler to find. */
public final class BusyJob implements Runnable {

    private volatile boolean running = true;

    public static BusyJob start() {
        BusyJob job = new BusyJob();
        Thread thread = new Thread(job, "busy-job");
        thread.setDaemon(true);
        thread.start();
        return job;
    }

    @Override
    public void run() {
        double x = 1;
        // One line, so that its samples share one stack.
        while (running) { x = Math.sqrt(x + 1); }
    }

    public void stop() {
        running = false;
    }
}
