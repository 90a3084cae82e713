package app.ui.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Wizard for prompting information.
 */
public class WizardFrame extends JFrame implements ActionListener,Runnable {

  /** the card layout for the internal page panel. */
  CardLayout cardLayout = new CardLayout();

  /** the internal panel for the wizard pages. */
  JPanel pagePanel = new JPanel(cardLayout);

  /** the current index of the current wizard page. */
  protected int currentIndex = 0;

  /** the internal close button. */
  protected JButton closeButton = new JButton(CLOSE_TEXT);

  /** the internal back button. */
  protected JButton backButton = new JButton(BACK_TEXT);

  /** the internal next button (or finish button). */
  protected JButton nextButton = new JButton(NEXT_TEXT);

  /** text in the Close button. */
  public static final String CLOSE_TEXT = "Close";

  /** text in the Cancel button. */
  public static final String CANCEL_TEXT = "Cancel";

  /** text in the Back button. */
  public static final String BACK_TEXT = "< Back";

  /** text in the Next button. */
  public static final String NEXT_TEXT = "Next >";

  /** text in the Finish button. */
  public static final String FINISH_TEXT = "Finish";

  /** mnemonic in the Close button. */
  public static final char CLOSE_MNEMONIC = 'C';

  /** mnemonic in the Cancel button. */
  public static final char CANCEL_MNEMONIC = 'C';

  /** mnemonic in the Back button. */
  public static final char BACK_MNEMONIC = 'B';

  /** mnemonic in the Next button. */
  public static final char NEXT_MNEMONIC = 'N';

  /** mnemonic in the Finish button. */
  public static final char FINISH_MNEMONIC = 'F';

  /** whether the final task is currently running. */
  boolean running;

  /** the close operation set on new frames. */
	public static int DEFAULT_CLOSE_OPERATION = 100;

  /** the close operation last set. */
  protected int closeOperation;

  /** Constructor with title. */
  public WizardFrame(String title) {
    super(title);

	  //-- make sure the close operation works:
		setDefaultCloseOperation(DEFAULT_CLOSE_OPERATION);

    // The superclass pane is used because getContentPane is overridden to return the page panel.
    Container contentPane = super.getContentPane();

    //-- add the wizard panel
    contentPane.add(pagePanel,BorderLayout.CENTER);

    //-- create a panel for the commands
    JPanel commandPanel = new JPanel();
    closeButton.addActionListener(this);
		backButton.addActionListener(this);
    nextButton.addActionListener(this);

    //-- set mnemonics
    closeButton.setMnemonic(CLOSE_MNEMONIC);
    backButton.setMnemonic(BACK_MNEMONIC);
    nextButton.setMnemonic(NEXT_MNEMONIC);

    //-- add an esc key for the escape button
    closeButton.registerKeyboardAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW);

    //-- setup the command panel
    commandPanel.add(closeButton);
    commandPanel.add(backButton);
    commandPanel.add(nextButton);
    updateButtons();

    //-- add the command panel
    contentPane.add(commandPanel,BorderLayout.SOUTH);
  }

  /**
   * When a button is pressed.
   */
  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    int panelComponentCount = pagePanel.getComponentCount();

    //-- cancel handling
    if(closeButton == source) {
      //-- notify the current page that we are cancelling:
      ((WizardPage)pagePanel.getComponent(currentIndex)).onClose();

      //-- exit if our state permits us to:
      if (running == false) {
        exit();
      }
    }

    //-- back handling
    else if(backButton == source && currentIndex > 0) {
      cardLayout.previous(pagePanel);
      currentIndex--;
      updateButtons();
    }

    //-- next handling
    else if(nextButton == source && currentIndex < panelComponentCount-1) {
      if (validateCurrentPage()) {
        cardLayout.next(pagePanel);
        currentIndex++;
        updateButtons();
      }
    }

    //-- finish handling
    else if((nextButton == source) && (currentIndex == panelComponentCount-1)) {
      if (validateCurrentPage()) {
        //-- if get the final page
        TaskPage finalPanel = getFinalTask();

        //-- if no final page just run the final task
			  if (finalPanel == null) {
          closeButton.setEnabled(false);
          backButton.setEnabled(false);
          nextButton.setEnabled(false);
          try {
            run();

            //-- reset the wizard to the first pane
            reset();
          }
          catch(Exception e) {
            showError(e);
            updateButtons();
          }
        }

        //-- otherwise, display a panel
        else {
          //-- we are now running:
          running = true;

          //-- reset then add and show the page
          finalPanel.reset();
          // The task page is appended after the last page, so next() shows it, and run() goes to a
          // new thread so the window stays responsive; finish must be called to remove the page.
          addPage(finalPanel);
          cardLayout.next(pagePanel);

          //-- do the following:
          currentIndex++;
          // updateButtons is not called here, so the button keeps the Cancel text while running.
          closeButton.setText(CANCEL_TEXT);
          backButton.setEnabled(false);
          nextButton.setEnabled(false);
          new Thread(this).start();
        }
      }
    }
  }

  /** Adds a page to the wizard. */
  public void addPage(WizardPage wp) {
    pagePanel.add(wp,wp.getName());
    if (currentIndex == -1) {
      currentIndex = 0;
    }
    updateButtons();
  }

  /** Called from next command to validate the current page. */
  public boolean validateCurrentPage() {
    boolean validates = true;

    //-- validate the current page:
    WizardPage wp = (WizardPage)pagePanel.getComponent(currentIndex);
    try {
      wp.validatePage();
    }
    catch(ValidationException ve) {
      JOptionPane.showMessageDialog(this,ve.getMessage(),"Unable to proceed...",JOptionPane.ERROR_MESSAGE);
      Component c = ve.getComponent();
      if (c != null) {
        c.requestFocus();
      }
      validates = false;
    }

    return validates;
  }

	/**
	 * exit the application.
   */
	public void exit() {
		System.exit(0);
	}

  /** Updates the state after a page was added. */
  public void onComponentAdded(ContainerEvent ce) {
    if (currentIndex == -1) {
      currentIndex = 0;
    }
    updateButtons();
  }

  /** Updates the shown page and the state after a page was removed. */
  public void onComponentRemoved(ContainerEvent ce) {
    // After removing the last page the index is clamped to the new last card, which is -1 when the
    // panel is empty.
    if (currentIndex >= pagePanel.getComponentCount()) {
      currentIndex = pagePanel.getComponentCount() - 1;
      cardLayout.last(pagePanel);
    }
    else if (currentIndex == 1) {
      cardLayout.first(pagePanel);
    }
    updateButtons();
  }

  /** Override so you cannot set the contents pane. */
  public Container getContentPane() {
    // Content added through getContentPane therefore becomes wizard pages, not frame content.
    return pagePanel;
  }

  /** Returns the final task */
  public TaskPage getFinalTask() {
    return null;
  }

	/**
	 * reset this wizard to the first page.
   */
	public void reset() {
    //-- going forward, reset each page
    int panelComponentCount = pagePanel.getComponentCount();
    // Pages are reset in card order before returning to the first card.
    for(int i=0;i<panelComponentCount;i++) {
      Component c = pagePanel.getComponent(i);
      if (c instanceof WizardPage) {
        WizardPage wp = (WizardPage)c;
        wp.reset();
      }
    }

    //-- go back to the first page
    cardLayout.first(pagePanel);
    currentIndex = 0;
		updateButtons();
	}

  /** Packs the frame and centres it on the screen. */
  public void pack() {
    super.pack();
		//-- centre the frame on the screen:
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		//-- identify the location:
		int width = getWidth();
		int height = getHeight();
		// Halves of the free space centre the window, e.g. a 1024x768 screen and 400x300 frame
		// give (312,234).
		setBounds((screenSize.width - width) / 2,(screenSize.height - height) / 2,width,height);
  }

  /** Focuses the Next button on opening and exits on closing when the default close operation is set. */
  protected void processWindowEvent(WindowEvent windowEvent) {
    //-- default focus to the Next button as the first event:
    if (windowEvent.getID() == WindowEvent.WINDOW_OPENED) {
      nextButton.setRequestFocusEnabled(true);
      nextButton.requestFocus();
    }

    //-- when the default close operation is in effect, closing
    //-- the frame exits the application
    else if (windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
      // Only the wizard's own default value triggers exit; frames given a standard Swing operation
      // close normally.
      if (closeOperation == DEFAULT_CLOSE_OPERATION) {
        exit();
      }
    }

    //-- pass the event on to the frame
    super.processWindowEvent(windowEvent);
  }

  /** Removes the given page from the wizard. */
  public void removePage(WizardPage wp) {
    int panelComponentCount = pagePanel.getComponentCount();
    int i = panelComponentCount;
    // Searches from the last card down, so i ends at -1 when the page is not in the wizard.
    while (--i >= 0) {
      if (wp == pagePanel.getComponent(i)) {
        break;
      }
    }
    if (i == -1) {
      return;
    }

    //-- advance to the next/previous component if we are the current index
    if (i == currentIndex) {
      if (i != panelComponentCount-1) {
        cardLayout.next(pagePanel);
        currentIndex++;
      }
      else if (i != 0) {
        cardLayout.previous(pagePanel);
        currentIndex--;
      }
    }

    //-- remove the page; the cards behind it move down one place
    pagePanel.remove(wp);
    if (i < currentIndex) {
      currentIndex--;
    }
    updateButtons();
  }

	/**
	 * run.
   */
	public void run() {}

  /** Sets the close operation and remembers it. */
  public void setDefaultCloseOperation(int i) {
    // Swing refuses the wizard's own DEFAULT_CLOSE_OPERATION; processWindowEvent handles it.
    super.setDefaultCloseOperation(i == DEFAULT_CLOSE_OPERATION ? DO_NOTHING_ON_CLOSE : i);
    closeOperation = i;
  }

	/**
	 * showError.
	 */
	public void showError(Exception e) {
		String s = e.getMessage();
		if (s == null || s.trim().length() == 0) {
			s = e.getClass().getName();
		}
		showError(s);
	}

	/**
	 * showError.
	 */
	public void showError(String s) {
		JOptionPane.showMessageDialog(this,
																	s,
																	"Error Message",
																	JOptionPane.ERROR_MESSAGE);
	}

	/**
   * Updates the text, mnemonics and enabled state of the buttons.
	 */
	public void updateButtons() {
    int panelComponentCount = pagePanel.getComponentCount();
    closeButton.setEnabled(true);
    closeButton.setText(CLOSE_TEXT);
    closeButton.setMnemonic(CLOSE_MNEMONIC);
    backButton.setEnabled(currentIndex > 0);
    // While any page exists currentIndex is at most count-1, so this enables Next whenever the
    // wizard has pages.
    nextButton.setEnabled(currentIndex <= panelComponentCount-1);

    //-- set the mnemonic and text if on the last page
    if (currentIndex == panelComponentCount-1) {
      nextButton.setText(FINISH_TEXT);
      nextButton.setMnemonic(FINISH_MNEMONIC);
    }
    else {
      nextButton.setText(NEXT_TEXT);
      nextButton.setMnemonic(NEXT_MNEMONIC);
    }
	}

  /** Call this when the final task is completed. */
  public synchronized void finish(boolean completedSuccessfully) {
    // Ignored unless a task page is running, so a second call does nothing; on failure the wizard
    // stays on the last input page.
    if (running) {
      //-- running is false
      running = false;

      //-- remove the final panel
      removePage((WizardPage)pagePanel.getComponent(pagePanel.getComponentCount()-1));

      if (completedSuccessfully) {
        //-- reset the wizard to the first pane
        reset();
      }
    }
  }

} //-- Class
