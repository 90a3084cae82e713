package app.ui.wizard;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 A wizard page suitable for a splash screen. This class attempts to layout
 the contents in the middle of the container.
 */
public class SplashPanel extends WizardPage {
    private JLabel titleLabel = new JLabel("Example Wizard v0.1");
    private JLabel copyrightLabel = new JLabel("\u00a9 2000 Example Corp");
    private JLabel rightsLabel = new JLabel("All Rights Reserved.");
    private JLabel urlLabel = new JLabel("www.vendor.example");

    /**
     Create a splash screen card panel with the given name.

     @param name
     the name of this wizard page.
     */
    public SplashPanel(String name) {
        super();

        setName(name);
        setLayout(new GridBagLayout());
        setBorder(new BevelBorder(BevelBorder.LOWERED));

        Font font = titleLabel.getFont();
        int size = font.getSize();
        // deriveFont takes the new size as a float, so a 12-point label font gives a 24-point bold
        // title.
        titleLabel.setFont(font.deriveFont(Font.BOLD, 2 * size));

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints panelConstraints = new GridBagConstraints();

        panelConstraints.gridx = 0;
        panelConstraints.gridy = 0;
        panelConstraints.gridwidth = 1;
        panelConstraints.gridheight = 1;
        // Large weights on single cells spread the spare space evenly around the labels. With fill
        // NONE the labels keep their preferred size, which centres the stack.
        panelConstraints.weightx = 100.0;
        panelConstraints.weighty = 100.0;
        panelConstraints.fill = GridBagConstraints.NONE;
        panelConstraints.insets = new Insets(4, 0, 4, 0);
        panel.add(titleLabel, panelConstraints);

        panelConstraints.gridy++;
        panelConstraints.insets = new Insets(4, 0, 0, 0);
        panel.add(copyrightLabel, panelConstraints);

        panelConstraints.gridy++;
        panelConstraints.insets = new Insets(0, 0, 0, 0);
        panel.add(rightsLabel, panelConstraints);

        panelConstraints.gridy++;
        panelConstraints.insets = new Insets(4, 0, 0, 0);
        panel.add(urlLabel, panelConstraints);

        // The inner panel is added without constraints, so the outer GridBagLayout centres it in
        // the page.
        add(panel);
    }

    public void setCopyrightText(String copyright) {
        copyrightLabel.setText(copyright);
    }

    public void setTitleText(String title) {
        titleLabel.setText(title);
    }
}
