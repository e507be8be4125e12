package us.brivitra;

/**
 * Receives the UpdateChecker result on the main thread. A false value also covers every failure.
 */
public interface UpdateCheckCallback {

    void onUpdateCheckCompleted(boolean shouldStartUnity);
}
