/*
 * Holds two public static constants: a version string and a long size.
 */
package com.qualcomm.assetdownloader;

public class APKExpansionFile {
    public final static String mFileVersion = "10100085";
    public final static long mFileSize = 351263117;
}
