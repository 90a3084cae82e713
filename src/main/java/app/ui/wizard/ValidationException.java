package app.ui.wizard;

import java.awt.Component;

/**
 * Represents that user-interface page did not pass validation.
 *
 */
public class ValidationException extends Exception {

    /** the component associated with the validation exception. */
    private Component component;

    /** Constructor with a message and component  */
    public ValidationException(String message,Component component) {
        super(message);
        // May be null; the frame only moves focus when a component is given.
        this.component = component;
    }

    /** Returns the component associated with the validation exception. */
    public Component getComponent() {
        return component;
    }

} //-- Class
