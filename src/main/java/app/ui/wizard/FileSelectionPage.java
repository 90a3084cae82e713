package app.ui.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Page to select a single file.
 */
public class FileSelectionPage extends WizardPage {

  /** Label that indicates the requirements of a filename. */
  JLabel requiredLabel = new JLabel("This filename is required.",SwingConstants.RIGHT);

  /** Label that identifies the main filename field. */
  JLabel filenameLabel = new JLabel("Filename:",SwingConstants.RIGHT);

  /** Text field to enter/display the filename. */
  private JTextField fileField = new JTextField(20);

  /** File chooser used for browse functionality. */
  private JFileChooser chooser;

  /** The filename the chooser resides on. */
  private File currentFile =  new File(System.getProperty("user.dir"));

  /** are we required to specify a filename. */
  private boolean required = true;

  /** must the filename specify an existing file. */
  private boolean mustExist = false;

  /** text on the browse button. */
  public static final String BROWSE_TEXT = "Browse";

  /** mnemonic on the browse button. */
  public static final char BROWSE_MNEMONIC = 'R';

  /** Constructor with just a name. */
  public FileSelectionPage(String name) {
    // Defaults to the "File Selection" title and "Filename:" label, with no filter, a required
    // filename and no existence check.
    this(name,null,null,null,true,false);
  }

  /**
	 * Constructor for creating a new Selection page.
   * @param name the name of the page.
   * @param title the title on the page.  If <code>null</code>, defaults
   *              to "File Selection".
   * @param filenameLabelText the layout filename label.  If <code>null</code>, defaults
   *                        to "Filename:".
   * @param filter the file filter for the file browser.
   * @param required are we required to specify a filename.
   * @param mustExist must the filename specify an existing file.
	 */
	public FileSelectionPage(String name,
                           String title,
                           String filenameLabelText,
                           FileFilter filter,
													 boolean required,
                           boolean mustExist) {
    if (title == null) {
      title = "File Selection";
    }
    if (filenameLabelText != null) {
      filenameLabel.setText(filenameLabelText);
    }
    this.required = required;
    // Only the label text changes; whether the page is required is enforced in validatePage.
    if (!required) {
      requiredLabel.setText("This file is optional.");
    }
    this.mustExist = mustExist;
    setName(name);
		// Blank padding keeps the title text off the border line.
		setLayout(new GridBagLayout());
		setBorder(new TitledBorder(new StringBuffer(" ")
																		 .append(title)
																		 .append(" ")
																		 .toString()));

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.weightx = 100;
		gridBag.weighty = 100;
		gridBag.fill = GridBagConstraints.NONE;
		gridBag.insets = new Insets(3,3,3,3);

		//-- add the label:
		gridBag.gridx = 0;
		gridBag.gridy = 0;
		gridBag.gridwidth = 1;
		panel.add(filenameLabel,gridBag);

		//-- add the fileField
		gridBag.gridx++;
		gridBag.gridwidth = 2;
		panel.add(fileField,gridBag);

    //-- add the requiredLabel:
    gridBag.gridx = 0;
		gridBag.gridy++;
		gridBag.gridwidth = 2;
    // The required label spans columns 0-1 of row 1, and the browse button then takes column 1 of
    // that row with an east anchor.
    gridBag.anchor = gridBag.WEST;
		panel.add(requiredLabel,gridBag);

    //-- add the browse button
    gridBag.gridx++;
		gridBag.gridwidth = 1;
    gridBag.anchor = gridBag.EAST;
    final JButton browseButton = new JButton(BROWSE_TEXT);
		panel.add(browseButton,gridBag);

		add(panel);

    //-- add action listener to show file browser when the browse button is pressed
    chooser = new JFileChooser(currentFile);
    chooser.setDialogTitle("Browse to file...");
    if (filter != null) {
      chooser.addChoosableFileFilter(filter);
    }
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        //-- check first to see if the fileName is changed
        String fileName = getFileName();
        // Typed text wins over the last browsed file, so the chooser opens where the user is now
        // pointing.
        if (fileName != null) {
          currentFile = new File(fileName);
        }
        // An existing file is preselected; anything else, including a missing path, is treated as
        // the directory to open.
        if (currentFile.isFile()) {
          chooser.setSelectedFile(currentFile);
        }
        else {
          chooser.setCurrentDirectory(currentFile);
        }

        //-- show the dialog
        int showDialogStatus = chooser.showDialog(FileSelectionPage.this,"OK");
        // Cancel leaves the field and currentFile unchanged.
        if (showDialogStatus == chooser.APPROVE_OPTION) {
          File selectedFile = chooser.getSelectedFile();
          setFile(selectedFile);
        }
      }
    });
    browseButton.setMnemonic(BROWSE_MNEMONIC);
	}

	/**
	 * Returns the trimmed filename, or <code>null</code> if none was entered.
	 */
	public String getFileName() {
    String name = fileField.getText();

    //-- is there a name
    if (name != null) {
      name = name.trim();
    }
    // Whitespace-only input counts as no filename, so callers only ever see null or a non-empty
    // trimmed name.
    if (name.length() == 0) {
      name = null;
    }

    return name;
	}

	/**
	 * Resets the filename field to the current file.
	 */
	public void reset() {
    String fileName = "";
    // A directory, such as the starting working directory, resets the field to empty.
    if ((currentFile != null) && (currentFile.isFile())) {
      fileName = currentFile.getAbsolutePath();
    }
    fileField.setText(fileName);
	}

  /** Sets the file */
  public void setFile(File file) {
    // Null is ignored so a cancelled or empty pick keeps the previous file.
    if (file != null) {
      fileField.setText(file.getAbsolutePath());
      currentFile = file;
    }
  }

  /** Sets the file with the given name */
  public void setFileName(String fileName) {
    setFile(new File(fileName));
  }

	/**
	 * Validates the page.
	 */
	public void validatePage() throws ValidationException {
    String fileName = getFileName();

    // The returned component lets the frame put focus back on the filename field.
    if((fileName == null) && (required)) {
      throw new ValidationException("You must specify a filename.",fileField);
    }

    // Checked only when a name is present; an optional empty field always passes.
    if ((fileName != null) && mustExist) {
      File f = new File(fileName);
      if (f.exists() == false) {
        throw new ValidationException(new StringBuffer("File '").append(fileName)
                                                                .append("' does not exist.")
                                                                .toString(),fileField);
      }
    }
	}
}
