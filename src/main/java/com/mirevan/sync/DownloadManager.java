/*
 * Downloads one Drive file to a local file. The constructor keeps the file's download URL;
 * download sends a GET through the Drive service's own request factory and streams the body to
 * disk in 1024-byte chunks.
 */
package com.mirevan.sync;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadManager {

    private String downloadUrl;
    private File toFile;

    public DownloadManager(com.google.api.services.drive.model.File driveFile, File toFile) {
        // The URL is captured here; later changes to driveFile are not seen by download.
        this.downloadUrl = driveFile.getDownloadUrl();
        this.toFile = toFile;
    }

    public void download(Drive service) {
        HttpResponse resp = null;
        try {
            resp =
                    service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl))
                            .execute();
            InputStream content = resp.getContent();
            try (OutputStream outputStream = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[1024];
                int len;

                // read returns -1 at end of stream, and the loop stops on any value not above 0.
                while ((len = content.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (Exception e) {
                // drop a partially written file
                if(toFile.exists())
                    toFile.delete();
            }

        } catch (IOException e) {

        } finally {
            // Disconnect runs whether or not the copy succeeded, releasing the connection; its own
            // IOException is ignored.
            if (resp != null) try {
                resp.disconnect();
            } catch (IOException ignore) {
            }
        }
    }
}
