package app.ui.wizard;

/**
 A runnable that is specifically capable of handling restoration information.
 */
public interface RestoreWorker extends Runnable {
    /**
     Get the progress card of this worker.
     */
    public ProgressCard getProgressCard();

    /**
     Attach this worker to the given restore frame.
     */
    public void attach(WizardFrame restoreFrame);
}
