/*
 * Wraps a native uploader: the static block loads the DYHFileUploader library when the class is
 * first used, and the native methods take one of the type constants, a task, and start or stop
 * requests. Progress comes back through InfoUpdatedCallback, which hands the listener this
 * object's single info instance.
 */
package com.alnelix.dyhfileuploader;

import android.util.Log;

public class DYHFileUploader
{
    public static final int TypeFTP             =   0;    // FTP Uploader
    public static final int TypeHTTP_nginxResume   =   1;    // HTTP nginx resume Uploader
    public static final int TypeS3              =   10;    // S3 Uploader
    private long nativeFileUploader;
    private int nativeGlobalRef;

    private static final String TAG = DYHFileUploader.class.getName();

    private DYHFileUploadInfo info = new DYHFileUploadInfo();

    static
    {
        Log.i(TAG, "Before loadLibrary!");
        System.loadLibrary("DYHFileUploader");
        Log.i(TAG, "After loadLibrary!");
    }

    public native boolean init(int uploaderType);
    public native boolean setTask(DYHFileUploadTask task);
    public native boolean getInfo(DYHFileUploadInfo info);

    public native boolean start(boolean resume);

    public native void stop();

    public native void release();

    public interface OnInfoUpdatedListener
    {
        void onInfoUpdated(DYHFileUploadInfo info);
    }

    private OnInfoUpdatedListener infoUpdatedListener;
    public void setOnInfoUpdatedListener(OnInfoUpdatedListener listener)
    {
        infoUpdatedListener = listener;
    }

    // Invoked from native code when the upload info changes
    private void InfoUpdatedCallback()
    {
        // With no listener set, updates are dropped; the same info object is passed each time, so
        // copy it to keep earlier values.
        if(infoUpdatedListener!=null)
        {
            infoUpdatedListener.onInfoUpdated(info);
        }
    }
}
