package testapp;

/** Application code traced only when custom_instrumentation.conf or instrumentation.conf lists it. */
public class ConfiguredJob {
    public static int work() {
        return step() + 1;
    }

    static int step() {
        return 0;
    }
}
