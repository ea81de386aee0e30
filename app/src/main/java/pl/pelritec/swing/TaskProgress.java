/*
 * Calls through which a long task reports its progress; MultiInfoProgressDialog implements them.
 */
package pl.pelritec.swing;

/**
 * Okno postepu dlugiej operacji.
 */
public interface TaskProgress {

    void startProgress();

    void startProgress(String message);

    void updateMessage(String message);

    void stopProgress();

    void nextStep();

    void nextStep(String msg);

    void setStepValue(int value);
}
