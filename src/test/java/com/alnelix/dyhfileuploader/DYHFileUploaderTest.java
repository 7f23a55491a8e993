/*
 * Uploads 12 MB of random bytes through a fresh uploader to local FTP and S3 servers, waits for
 * the listener to report a final status, then compares the stored copy under target/srv. For
 * resume cases, the first run is stopped past 9 MB and the file is uploaded again with resume on.
 * That second run reuses the uploadId the listener copied into the shared task. The errors test
 * checks failures from init, start and the S3 server.
 */
package com.alnelix.dyhfileuploader;

import static com.alnelix.dyhfileuploader.DYHFileUploadInfo.*;
import static com.alnelix.dyhfileuploader.DYHFileUploader.*;
import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Needs stubs/test.sh
@RunWith(RobolectricTestRunner.class)
public class DYHFileUploaderTest
{
    /**
     * 12,000,000 bytes, so stopping past 9,000,000 leaves about 3 MB for the resumed run.
     */
    byte[] data = new byte[12000000];
    DYHFileUploadTask task = new DYHFileUploadTask();
    /**
     * Volatile so the polling loop in upload() sees the listener's write from another thread.
     */
    volatile DYHFileUploadInfo info;
    /**
     * Counts callbacks across every run in a test, never reset.
     */
    int calls;

    // Runs the task on a new uploader; the listener keeps the uploadId, stops past stopAt
    int upload(int type, boolean resume, long stopAt) throws Exception
    {
        DYHFileUploader up = new DYHFileUploader();
        info = null;
        up.setOnInfoUpdatedListener(i -> {
            calls++;
            task.uploadId = i.uploadId;
            if (i.uploadedBytes > stopAt) up.stop();
            // Only statuses above StatusProcessing end the wait; progress updates leave info null.
            if (i.status > StatusProcessing) info = i;
        });
        assertTrue(up.init(type) && up.setTask(task) && up.start(resume));
        while (info == null) Thread.sleep(9);
        return info.status;
    }

    // New data to url, stopped and resumed if resume; the server's copy equals it
    void uploads(int type, String url, String copy, boolean resume) throws Exception
    {
        new Random().nextBytes(data);
        task.localUrl = Files.write(Paths.get("target/f"), data).toString();
        task.remoteUrl = url;
        assertTrue(!resume || upload(type, false, 9000000) == StatusStopped);
        Thread.sleep(resume ? 999 : 0); // s3proxy settles
        assertEquals(StatusFinished, upload(type, resume, data.length));
        // speed times timeUsed approximates the bytes the last run sent: under 11e6 after a
        // resume, so it cannot have resent all 12e6, otherwise under 13e6.
        assertTrue(calls > 9 && info.speed * info.timeUsed < (resume ? 11e6 : 13e6));
        assertArrayEquals(data, Files.readAllBytes(Paths.get("target/srv/" + copy)));
    }

    {
        task.user = "u";
        task.password = "p";
        task.bucketName = "bkt";
        task.fileKey = "k";
        task.regionName = "r";
        task.awsAccessKey = "k";
        task.awsSecretKey = "s";
    }

    @Test public void ftp() throws Exception
    {
        uploads(TypeFTP, "ftp://127.0.0.1:21210/a/f", "ftp/a/f", false);
    }

    @Test public void stopsAndResumes() throws Exception
    {
        uploads(TypeFTP, "ftp://127.0.0.1:21210/r", "ftp/r", true);
    }

    @Test public void s3() throws Exception
    {
        uploads(TypeS3, "http://127.0.0.1:21212", "s3/bkt/k", false);
        assertNotNull(info.uploadId);
        uploads(TypeS3, task.remoteUrl, "s3/bkt/k", true);
    }

    @Test public void errors() throws Exception
    {
        DYHFileUploader up = new DYHFileUploader();
        task.localUrl = "none";
        assertFalse(up.init(2));
        // A missing local file passes init and setTask but makes start fail, leaving StatusError
        // in getInfo.
        assertTrue(up.init(TypeS3) && up.setTask(task) && !up.start(false));
        assertTrue(up.getInfo(info = new DYHFileUploadInfo()) && info.status == StatusError);
        task.localUrl = "pom.xml";
        task.remoteUrl = "http://127.0.0.1:21212";
        task.awsSecretKey = "bad";
        // The server rejects the wrong secret key, and its 403 reaches httpStatusCode.
        assertEquals(StatusError, upload(TypeS3, false, 1 << 20));
        assertEquals(403, info.httpStatusCode);
    }
}
