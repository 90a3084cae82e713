/*
 * Shows a message, a progress bar and a bracketed status line, stacked and centred, for a long
 * task that runs elsewhere. The constructor sets the bar's range but leaves the labels at their
 * initial text. reset applies the stored title and status, moves the bar to its minimum and clears
 * the cancel flag. Cancellation is only a flag set by onClose, which the task must poll through
 * isCancelRequested.
 */
package app.ui.wizard;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EtchedBorder;

/**
 A wizard page used to monitor the progress of a long task.
 */
public class ProgressCard extends TaskPage {
    private JLabel messageLabel = new JLabel("Please wait.", JLabel.LEFT);
    private JLabel statusLabel = new JLabel("Initializing...", JLabel.CENTER);
    private JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
    /**
     * Set by onClose and cleared only by reset.
     */
    private volatile boolean cancelRequested = false;

    protected String title = DEFAULT_TITLE;
    protected String status = DEFAULT_STATUS;

    public static final String DEFAULT_TITLE = "Please wait.";
    public static final String DEFAULT_STATUS = "Initializing...";

    public ProgressCard(String name, String title, String status, int min, int max) {
        super();

        setName(name);
        setLayout(new GridBagLayout());
        setBorder(new EtchedBorder());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints panelConstraints = new GridBagConstraints();

        panelConstraints.gridx = 0;
        panelConstraints.gridwidth = 1;
        panelConstraints.gridheight = 1;
        panelConstraints.weightx = 100.0;
        panelConstraints.weighty = 100.0;
        panelConstraints.anchor = GridBagConstraints.CENTER;
        panelConstraints.fill = GridBagConstraints.NONE;
        panelConstraints.insets = new Insets(3, 3, 3, 3);

        panelConstraints.gridy = 0;
        panel.add(messageLabel, panelConstraints);

        panelConstraints.gridy++;
        panel.add(progressBar, panelConstraints);

        panelConstraints.gridy++;
        panel.add(statusLabel, panelConstraints);
        add(panel);

        // A null title or status keeps the default. Either way the value is only stored here; it
        // is not displayed until reset runs.
        if (title != null) {
            this.title = title;
        }

        if (status != null) {
            this.status = status;
        }

        messageLabel.setForeground(Color.black);
        setMinimum(min);
        setMaximum(max);
    }

    /**
     Request cancellation.
     */
    public void onClose() {
        // Nothing is stopped here. The running task sees the request the next time it checks
        // isCancelRequested.
        cancelRequested = true;
    }

    public int getMaximum() {
        return progressBar.getMaximum();
    }

    public int getMinimum() {
        return progressBar.getMinimum();
    }

    public int getValue() {
        return progressBar.getValue();
    }

    /**
     Reset to initial state.
     */
    public void reset() {
        setMessage(title);
        // Goes to the bar minimum rather than zero, so a range such as 5..20 starts at 5.
        setValue(getMinimum());
        setStatus(status);
        cancelRequested = false;
    }

    /**
     Has cancellation been requested ?
     */
    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void setMessage(String mesg) {
        messageLabel.setText(mesg);
    }

    public void setMaximum(int data) {
        progressBar.setMaximum(data);
    }

    public void setMinimum(int data) {
        progressBar.setMinimum(data);
    }

    public void setStatus(String stat) {
        // Example: Loading is displayed as [ Loading ].
        statusLabel.setText(new StringBuffer("[ ").append(stat).append(" ]").toString());
    }

    public void setValue(int data) {
        progressBar.setValue(data);
    }
}
