/*
 * Plain holder of upload progress: byte counts, time and speed figures, a status code from the
 * constants below, and HTTP-related result strings, all public and mutable.
 */
package com.alnelix.dyhfileuploader;

public class DYHFileUploadInfo
{
    public long totalBytes = 0;
    public long uploadedBytes = 0;
    /**
     * Time and speed start at -1 rather than 0.
     */
    public double timeUsed = -1.;
    public double timeRemain = -1.;
    public double speed = -1.;

    public static final int StatusUnkown = 0;
    public static final int StatusProcessing = 1;
    public static final int StatusStopped = 2;
    public static final int StatusFinished = 3;
    public static final int StatusError = 4;
    public int status = StatusUnkown;

    //For HTTP uploader
    public String uploadTrunkInfo = null;

    public long httpStatusCode = 0;
    public String  uploadMigrateInfo = null;
    public String  uploadId = null;
}
