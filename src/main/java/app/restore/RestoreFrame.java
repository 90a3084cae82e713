/*
 * Drives a wizard that collects a backup file path, a serial port and a baud rate, then, once the
 * user confirms, streams the file into a BankLoader and reports the outcome. The constructor adds
 * the splash page first, then the file and serial pages, and shows the window. run performs the
 * restore, reading the chosen values back from those pages at that moment. The loader is handed
 * this frame, and the progress notifications that arrive in update are passed to the lazily built
 * progress card on the event-dispatching thread. Every ending (cancel, failure or success) is
 * handed to finish on that thread, with a flag telling whether the restore happened.
 */
package app.restore;

import app.tini.loader.BankLoader;
import app.ui.wizard.FileSelectionPage;
import app.ui.wizard.ParameterTable;
import app.ui.wizard.ProgressCard;
import app.ui.wizard.SerialPanel;
import app.ui.wizard.SplashPanel;
import app.ui.wizard.WarningPanel;
import app.ui.wizard.WizardFrame;
import tini.loader.TiniException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 The restoration window presented to the user.
 */
public class RestoreFrame extends WizardFrame implements Observer {
    protected SplashPanel splashCard = new SplashPanel("splashCard");
    protected FileSelectionPage fileSelectionCard =
            new FileSelectionPage("fileSelectionCard", null, null, null, true, true);
    protected SerialPanel commSpecCard = new SerialPanel("commSpecCard");
    /**
     * Stays null until getFinalTask builds it. update reads it without a null check, so
     * getFinalTask must have run before the loader starts reporting progress.
     */
    protected ProgressCard progressCard;

    protected String loadingStatus = "Loading";
    protected String restoringMessage = "Restoring TINI Backup File...";
    protected String confirmMessage = "You are about to restore a TINI Backup File.";
    protected String confirmTitle = "Confirm Restore From TINI Backup File.";
    protected String doneMessage = "TINI Backup File successfully restored.";

    public static final String FILENAME_PROPERTY = "com.smartsc.tini.filename";

    public static final String TITLE_PREFIX = "TINI Restore GUI v0.1";

    /**
     Create and show the restoration window presented to the user. The restoration window is fully
     initialized, sized, and displayed.
     <p/>
     @param title
     the title of this window.
     */
    public RestoreFrame(String title) {
        super(title);
        // The default file comes from the system property named by FILENAME_PROPERTY, or from the
        // current working directory when that property is unset.
        fileSelectionCard.setFileName(
                System.getProperty(FILENAME_PROPERTY, System.getProperty("user.dir")));
        // The splash page is added first so it leads the page sequence. layoutCards then appends
        // the file and serial pages behind it, and pack sizes the window only after all pages
        // exist.
        addPage(splashCard);
        layoutCards();
        reset();
        pack();
        setVisible(true);
    }

    public static void main(String[] args) {
        new RestoreFrame(TITLE_PREFIX);
    }

    /**
     Layout the cards that will be displayed after the splash card.
     */
    public void layoutCards() {
        splashCard.setTitleText(TITLE_PREFIX);
        addPage(fileSelectionCard);
        addPage(commSpecCard);
    }

    /**
     Create the loader that talks to the TINI on the given port at the given baud rate.
     */
    protected BankLoader createWorker(String portName, int baudRate)
            throws IOException, TiniException {
        // The frame is passed as the third argument; update documents itself as the callback this
        // loader calls with progress.
        return new BankLoader(portName, baudRate, this);
    }

    /**
     @return The baud rate that should be used to communicate with a TINI on the specified port.
     */
    protected int getBaudRate() {
        return commSpecCard.getBaudRate();
    }

    /**
     Get object rows depicting the collected parameters and settings for a restore operation and
     suitable for use in populating a <code>JTable</code>. Each row holds a label and its value.
     These objects should be only Strings or Numbers supported by JTable to ensure proper
     rendering.
     */
    protected Object[][] getParameterRows() {
        String filePath = getFilePath();
        String portName = getPortName();
        int baudRate = getBaudRate();

        return new Object[][] {
                {"File", filePath},
                {"Port", portName},
                {"Baud", new Integer(baudRate)}
        };
    }

    /**
     @return the path of the backup file selected by the user.
     */
    protected String getFilePath() {
        return fileSelectionCard.getFileName();
    }

    /**
     Open a stream of the backup file selected by the user.

     @throws IOException
     if some IO problem was encountered while trying to open the
     backup file.
     */
    protected InputStream openFileStream()
            throws IOException {
        return new FileInputStream(getFilePath());
    }

    /**
     @return the serial port on which the TINI is connected.
     */
    protected String getPortName() {
        return commSpecCard.getPortName();
    }

    public ProgressCard getFinalTask() {
        // Lazy instantiation.
        if (progressCard == null) {
            // The 0..1 range is only a starting point: the first TotalProgress notification
            // replaces the maximum with the real amount of work.
            progressCard = new ProgressCard("progressCard", restoringMessage,
                                            "Confirming parameters", 0, 1);
        }

        return progressCard;
    }

    public void run() {
        String portName = getPortName();
        int baudRate = getBaudRate();

        // Confirm with the user.
        String[] headers = {"Parameter", "Value"};
        Object[][] rows = getParameterRows();
        Object[] message = {new JLabel(confirmMessage, JLabel.LEFT),
                            ParameterTable.createScrollTable(rows, headers),
                            new WarningPanel("NOTE: This will overwrite your TINI !")};

        // Any answer other than OK, including closing the dialog, counts as a cancel.
        if (JOptionPane.showConfirmDialog(this, message, confirmTitle,
                                          JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) {
            // No, restore has been canceled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Posted to the event-dispatching thread rather than called directly, like
                    // every other finish call in this method.
                    finish(false);
                }
            });

            return;
        }

        try {
            // The nested try blocks fix the cleanup order. The stream is closed even when load
            // fails, and loader.finish runs even when the file cannot be opened. If createWorker
            // itself throws, there is no loader to finish. An exception from any of these steps,
            // including the cancel exception thrown from update, lands in the catch below.
            BankLoader loader = createWorker(portName, baudRate);

            try {
                InputStream stream = openFileStream();

                try {
                    loader.load(stream);
                }
                finally {
                    stream.close();
                }
            }
            finally {
                loader.finish();
            }
        }
        catch (final Exception e) {
            // Display the error.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The exception is captured as final so the posted task can show it; the
                    // restore then ends with finish(false).
                    showError(e);
                    finish(false);
                }
            });

            return;
        }

        // This dialog is shown before finish(true) is posted, so the user sees the success message
        // before the wizard finishes.
        JOptionPane.showMessageDialog(this, doneMessage, "Done", JOptionPane.INFORMATION_MESSAGE);

        // Execute on the event-dispatching thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                finish(true);
            }
        });

        return;
    }

    /**
     Method to be called by the restore <code>BankLoader</code>.

     @param o
     the publishing source whose behavior we want to monitor.
     @param arg
     a TotalProgress or BankProgress instance describing the progress;
     anything else is ignored.
     */
    public void update(Observable o, Object arg) {
        // Are we just beginning ?
        if (arg instanceof BankLoader.TotalProgress) {
            // Yes, grab the total amount of work that will be processed.
            final int total = ((BankLoader.TotalProgress) arg).getTotal();

            try {
                // invokeAndWait makes the loader wait until the card has its new maximum. Any
                // failure of that update is ignored, so it never aborts the load.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        progressCard.setMaximum(total);
                    }
                });
            }
            catch (Exception e) { // best effort here.
            }
        }

        // Are we in the middle ?
        else if (arg instanceof BankLoader.BankProgress) {
            // Have we been canceled ?
            if (progressCard.isCancelRequested()) {
                // Cancellation is checked only when a bank is reported. Throwing from inside the
                // notification is what interrupts the load; if the exception propagates out of
                // load, run's catch reports it as an error.
                throw new RuntimeException("Canceled at user request.");
            }

            // Grab information about this bank.
            BankLoader.BankProgress progress = (BankLoader.BankProgress) arg;
            // Example: bank 26 gives the status Loading bank 0x1a, which setStatus shows as [
            // Loading bank 0x1a ].
            final int bank = progress.getBank();
            final int remaining = progress.getRemaining();

            // Construct and display the status to the user.
            final String status = loadingStatus + " bank 0x" + Integer.toHexString(bank);

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        progressCard.setStatus(status);
                        // The value is the work done so far: with a maximum of 16 and 10
                        // remaining, the bar shows 6.
                        progressCard.setValue(progressCard.getMaximum() - remaining);
                    }
                });
            }
            catch (Exception e) { // best effort here.
            }
        }
    }
}
