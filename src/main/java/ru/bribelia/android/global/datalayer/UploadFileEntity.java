/*
 * HTTP file entity that streams its file through UploadFileStream and reports upload progress
 * through the global EventManager while writing. The file length is read once, at construction.
 * Each ProgressEventObject reports that length as the total, together with the bytes written so
 * far.
 */
package ru.bribelia.android.global.datalayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

import ru.bribelia.android.global.util.events.EventManager;
import ru.bribelia.android.global.util.events.IProgressUploadEventListener;
import ru.bribelia.android.global.util.events.ProgressEventObject;
import ru.bribelia.android.global.util.events.UploadFileStream;

public class UploadFileEntity extends FileEntity {
	public static final String TAG = "global.datalayer.UploadFileEntity";
	/**
	 * Counts 4096-byte chunks, not time: a progress event fires after every tenth write.
	 */
	public static final long DEFAULT_SPAM_DELAY = 10;
	
	private final long mFileSize;
	
	public UploadFileEntity(File file, String contentType) {
		super(file, contentType);
		mFileSize = getFile().length();
	}
	
	@Override
	public InputStream getContent() throws IOException {
		return new UploadFileStream(getFile());
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) {
             throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream instream = new UploadFileStream(getFile());
        try {
            byte[] tmp = new byte[4096];
            int l;
            long totalL = 0;
            long iter = 0;
            while ((l = instream.read(tmp)) != -1) {
                outstream.write(tmp, 0, l);
                totalL += l;
                iter++;
                
                // If every read fills the buffer, this fires every 40960 bytes. A 100000-byte file
                // then fires at 40960 and 81920 only, because no event follows the final partial
                // chunk.
                if (iter % DEFAULT_SPAM_DELAY == 0) {
	                EventManager.getInstance().fireEvent(
	                		IProgressUploadEventListener.class,
	                		new ProgressEventObject(this, "", getFileLength(), totalL));
                }
            }
            outstream.flush();
        } finally {
            // Only the input stream is closed here; the output stream stays open for the caller.
            instream.close();
        }
	}
	
	public File getFile() {
		return file;
	}
	
	public long getFileLength() {
		return mFileSize;
	}
}
