package org.galtabex.linsign.test;

/**
 *
 * Utility class that store all needid properties for test
 *
 */
public class AbstractLinSignTestClassProperties {
    /**
     * These values are set from the Spring test context. Each getter returns null until its setter
     * has run.
     */
    private String p12File;
    private String p12Password;
    private String fileDirectory;
    private String signercertFile;
    private String springContextTestFileName;

    /**
     * Getter.
     * @return the p12File
     */
    public String getP12File() {
        return p12File;
    }

    /**
     * Setter.
     * @param p12File the p12File to set
     */
    public void setP12File(String p12File) {
        this.p12File = p12File;
    }

    /**
     * Getter.
     * @return the p12Password
     */
    public String getP12Password() {
        return p12Password;
    }

    /**
     * Setter.
     * @param p12Password the p12Password to set
     */
    public void setP12Password(String p12Password) {
        this.p12Password = p12Password;
    }

    /**
     * Getter.
     * @return the fileDirectory
     */
    public String getFileDirectory() {
        return fileDirectory;
    }

    /**
     * Setter.
     * @param fileDirectory the fileDirectory to set
     */
    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }


    /**
     * Getter.
     * @return the signercertFile
     */
    public String getSignercertFile() {
        return signercertFile;
    }

    /**
     * Setter.
     * @param signercertFile the signercertFile to set
     */
    public void setSignercertFile(String signercertFile) {
        this.signercertFile = signercertFile;
    }

    
    /**
     * @return the springContextTestFileName
     */
    public String getSpringContextTestFileName() {
        return springContextTestFileName;
    }

    
    /**
     * @param springContextTestFileName the springContextTestFileName to set
     */
    public void setSpringContextTestFileName(String springContextTestFileName) {
        this.springContextTestFileName = springContextTestFileName;
    }

    /**
     *
     * It compute the root path of the application
     * based on springContextTestFileName location
     *
     * @return String the root of the application.
     */
    public String getRootDirectory() {
        // The Spring test context file is resolved through the system class loader. If it is not
        // on the classpath, getResource returns null and this line throws NullPointerException.
        String rootDirectory = ClassLoader
                .getSystemClassLoader().getResource(getSpringContextTestFileName()).getPath();
        // Cutting off the file name as given leaves its directory with a trailing separator, e.g.
        // "/build/classes/ctx.xml" minus "ctx.xml" gives "/build/classes/".
        rootDirectory = rootDirectory.substring(0,
                rootDirectory.length() - getSpringContextTestFileName().length());
        return rootDirectory;
    }

    /**
     * It return path of the directory containing all file to test
     *
     * @return String the path.
     */
    public String getFileToTestDirectoryPath() {
        String rootDirectory = getRootDirectory();
        // The trailing separator is dropped before fileDirectory is appended, so fileDirectory
        // must start with one, e.g. "/build/classes/" and "/docs" give "/build/classes/docs".
        rootDirectory = rootDirectory.substring(0, rootDirectory.length() - 1) + getFileDirectory();
        return rootDirectory;
    }
}
