/*
 * Derives the platform's folders from one home folder and names applications after their files.
 * Every call recomputes the home folder from the system properties, so a change to rtengine.home
 * affects later calls.
 */
package com.norsavia.common;

import java.io.File;

/**
 * Folders of the platform, all under one home folder: the system property rtengine.home, or
 * rtengine in the user's home folder.
 */
public class PlatformSettings {

    private static File GetHomeDirectory() {
        // The fallback path is built even when rtengine.home is set; with user.home at ~ it is
        // ~/rtengine.
        return new File(System.getProperty("rtengine.home", new File(System.getProperty("user.home"), "rtengine").getPath()));
    }

    /**
     * @return the application's name: its file name without the extension
     */
    public static String GetApplicationNameFromFile(File appFile) {
        String name = appFile.getName();
        int dot = name.lastIndexOf('.');
        // Because dot must be above 0, a name whose only dot comes first stays whole: .profile
        // stays .profile, while plant.app.xml gives plant.app.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static boolean ApplicationFileExists(File appFile) {
        return appFile.isFile();
    }

    /**
     * @return the folder for the application's runtime data, created if missing
     */
    public static File GetApplicationRuntimeDataDirectory(String appName) {
        File dir = new File(new File(GetHomeDirectory(), "runtime"), appName);
        dir.mkdirs();
        return dir;
    }

    public static File GetLibDirectory() {
        // Unlike the runtime data folder, this folder is not created here.
        return new File(GetHomeDirectory(), "lib");
    }
}
