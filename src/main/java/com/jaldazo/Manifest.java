package com.jaldazo;

/**
 * Contains string constants used for accessing the application AndroidManifest.xml file
 */
public final class Manifest {
    /**
     * Each string must match the permission name declared in AndroidManifest.xml.
     */
    public final static class permission {
        public static final String C2D_MESSAGE="com.jaldazo.permission.C2D_MESSAGE";
    }
}
