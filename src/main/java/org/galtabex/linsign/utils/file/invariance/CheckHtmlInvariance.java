package org.galtabex.linsign.utils.file.invariance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 *CheckHtmlInvariance:verify the differents invariants of the HTML file (set of non-possible rules)
 * 
 *
 */
public class CheckHtmlInvariance {

    /** The Constant FILE_SETTING_NAME. */
    private static final String FILE_SETTING_NAME = "html-validation_excluded-string.txt";

    /** instance. */
    private static CheckHtmlInvariance instance = null;

    /** exclude strings. */
    private List<String> rules = new ArrayList<String>();

    /**
     * Instantiates a new check html invariance.
     */
    private CheckHtmlInvariance() {

    }

    /**
     * return an instance of CheckHtmlInvariance
     * 
     * @return instance of CheckHtmlInvariance
     */
    public static CheckHtmlInvariance getInstance() {
        // The first call creates the instance and loads the rules. Every later call returns that
        // instance without reading the file again. Without the rules file no instance is kept.
        if (instance == null) {
            instance = new CheckHtmlInvariance();
        } else {
            return instance;
        }

        BufferedReader reader = null;
        InputStream is = null;

        is = instance.getClass().getClassLoader().getResourceAsStream(CheckHtmlInvariance.FILE_SETTING_NAME);

        // A missing rules resource is fatal instead of producing an empty rule set.
        if (is == null) {
            instance = null;
            throw (new RuntimeException(CheckHtmlInvariance.FILE_SETTING_NAME+" is not found !!!"));
        }

        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines starting with "#" are comments, and blank or whitespace-only lines are
                // skipped. Other lines are kept as they are, surrounding spaces included, and
                // later matched as literal substrings.
                if (!line.startsWith("#") && !line.trim().equals("")) {
                    instance.rules.add(line);
                }
            }
        } catch (IOException e) {
            // read errors are ignored, the rules read so far are kept
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }
        return instance;
    }

    /**
     * return the list of strings to exclude
     * 
     * @return the list of strings to exclude
     */
    public List<String> getElementsToexclude() {
        return rules;
    }

    /**
     * validate the file invariances.
     * 
     * @param htmlFile the html file
     * 
     * @return true, if file invariances are good otherwise return false
     */
    public boolean validateFileInvariance(File htmlFile) {
        boolean invariance = true;
        List<String> elementsToExclude = getElementsToexclude();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(htmlFile));
            String line = null;

            // The whole file is joined with "\n" so an excluded string that spans a line break can
            // still match. Any original line terminator, such as "\r\n", becomes "\n".
            StringBuffer buffer = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }

            for (Iterator<String> iterator = elementsToExclude.iterator(); iterator.hasNext();) {
                String excludeString = iterator.next();
                // The file fails as soon as any one excluded string occurs anywhere in it, and the
                // first match ends the search. With no rules, any readable file passes.
                if (buffer.indexOf(excludeString) != -1) {
                    invariance = false;
                    break;
                }

            }

        } catch (FileNotFoundException e) {
            // A missing or unreadable file counts as failing the check, not as passing.
            invariance = false;
        } catch (IOException e) {
            invariance = false;
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }

        }

        return invariance;
    }

}
