/*
 * Methods covering each return kind, plus void, a handled exception and a thrown exception, for
 * the contract test to weave.
 */
package testapp;

/** Methods of every return kind, woven by the entry/exit contract test. */
public class ContractSubject {
    public static int sum(int a, long b) {
        // The long is narrowed before adding, so only its low 32 bits count.
        return a + (int) b;
    }

    public long twice(long v) {
        return 2 * v;
    }

    public double half(double v) {
        return v / 2;
    }

    public float ratio() {
        return 1.5f;
    }

    public boolean negate(boolean b) {
        return !b;
    }

    public char letter() {
        return 'x';
    }

    public String name() {
        return "subject";
    }

    public void nothing() {
    }

    public String recover() {
        try {
            // The exception is caught in the same method, so the method returns normally with
            // "recovered".
            throw new IllegalStateException("handled inside");
        } catch (IllegalStateException e) {
            return "recovered";
        }
    }

    public void fail(Exception e) throws Exception {
        // Rethrows whatever exception the caller passes, whether checked or unchecked.
        throw e;
    }
}
