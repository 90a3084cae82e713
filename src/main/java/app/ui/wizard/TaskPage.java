package app.ui.wizard;

/**
 * The page a wizard shows while its final task runs.
 */
public class TaskPage extends WizardPage {
} //-- Class
