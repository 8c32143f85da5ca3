package app.file;

/**
 * Progress and result of a long job, reported back to the screen that started it: total and
 * current step, then a response code.
 */
public interface ProgressCallback {
    void ResponceInterface(int total, int current, int responseCode);
}
