package org.galtabex.linsign.utils.file.invariance;

import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;

/**
 * The listener interface for receiving myTidyMessage events.
 */
public class MyTidyMessageListener implements TidyMessageListener {

    /** nbr error. */
    private int errors = 0;

    /** indicate if you print the log. */
    private boolean printlog;

    /**
     * Instantiates a new my tidy message listener.
     * 
     * @param printlog indicate if you print the log
     */
    public MyTidyMessageListener(boolean printlog) {
        super();
        this.printlog = printlog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.w3c.tidy.TidyMessageListener#messageReceived(org.w3c.tidy.TidyMessage)
     */
    public void messageReceived(TidyMessage message) {
        // The printlog flag only controls logging. Every message is counted either way.
        if (printlog) {
            System.err.println(message.getMessage());
        }
        // Messages are counted whatever their level, so a single warning is enough to fail
        // validation.
        errors++;
    }

    /**
     * Checks if is validation OK.
     * 
     * @return true, if is validation OK
     */
    public boolean isValidationOK() {
        // The count only grows over the listener's life, so one listener used on several documents
        // carries earlier messages forward.
        return errors == 0;
    }

}
