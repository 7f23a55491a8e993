package com.alnelix.dyhfileuploader;

public class DYHFileUploadTask
{

    //
    //For s3/ftp uploader, required.
    //

    //Remote path: target path if upload, source path if download
    public String remoteUrl;

    //Local path: source path if upload, target path if download
    public String localUrl;

    //
    //For ftp uploader, required
    //

    //User of ftp server
    public String user;

    //Password of the user
    public String password;

    //
    //For ftp/s3 uploader, optional.
    //

    //Resume mode flag(default true)
    public boolean resume;

    //Request timeout(default 0)
    public long timeOut;

    //
    //For ftp uploader, optional.
    //

    public static final int FTPModePassiveEPSV  =   0;    // Use Passive mode EPSV method
    public static final int FTPModePassivePASV  =   1;    // Use Passive mode PASV method
    public static final int FTPModeActiveEPRT   =   2;    // Use Active mode EPRT method
    public static final int FTPModeActivePORT   =   3;    // Use Active mode PORT method
    public int FTPMode;       // FTP Mode
    //Ftp data connect mode, 0-Use Passive mode EPSV method(default), 1-Use Passive mode PASV method, 2-Use Active mode EPRT method, 3-Use Active mode PORT method

    //
    //For http_nginxResume uploader, optional.
    //

    public long segmentSize_HTTP;     // Max size of each upload request in byte(default is 5242880 bytes)
    public String sessionID;
    public boolean concurrent;
    public long maxConcurrentCount;
    public String uploadTrunkInfoURL;

    //
    //For S3 Uploader, required.
    //

    public String bucketName;
    public String regionName;
    public String fileKey;
    public String host;
    public String awsAccessKey;
    public String awsSecretKey;   // Amazon S3 secret key
    public long uploadPartSize_S3;        // Max size of each upload part in byte(default is 5242880 bytes)
    public String uploadId;       // Amazon S3 upload id


    public DYHFileUploadTask()
    {
        Clear();
    }

    /**
     * Resets every field to its default. The constructor calls this, so a new task resumes by
     * default, uses FTP mode 0 and uses 5 MiB HTTP segments and S3 parts. Call it before reusing a
     * task so that no values are left from an earlier upload.
     */
    public void Clear()
    {
        remoteUrl = null;
        localUrl = null;
        user = null;
        password = null;
        // Defaults to true, as the resume comment above states.
        resume = true;
        timeOut = 0L;

        FTPMode = FTPModePassiveEPSV;
        // 5 * 1024 * 1024 = 5242880 bytes, matching the stated default segment size.
        segmentSize_HTTP = 5 * 1024 * 1024;
        sessionID = null;
        concurrent = false;
        maxConcurrentCount = 0L;
        uploadTrunkInfoURL = null;
        bucketName = null;
        regionName = null;
        fileKey = null;
        host = null;

        awsAccessKey = null;
        awsSecretKey = null;
        // Same 5242880-byte default as segmentSize_HTTP.
        uploadPartSize_S3 = 5 * 1024 * 1024;
        uploadId = null;
    }
}
