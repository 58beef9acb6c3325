/*
 * Holds an attachment's file name and its whole content in memory, with an MD5 digest taken while
 * the content is read. The constructor reads the given stream once through a digest stream into a
 * byte buffer, so size, content and hash all come from that single pass. Readers get a fresh
 * stream over the stored bytes on each call. Equality and hashing rest on the digest and name
 * rather than on the bytes themselves.
 */
package com.cydevia.synchronizer.model;

import com.cydevia.synchronizer.SynchronizationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class Attachment implements Serializable {

    private static final long serialVersionUID = 8913524057510863715L;

    /**
     * Marked transient, so Java serialization writes only the hash and the file name, not the
     * bytes.
     */
    @NotNull
    private final transient byte[] contentArray;

    /**
     * MD5 digest of the content, compared in equals and hashCode in place of the bytes.
     */
    @NotNull
    private final byte[] contentHash;

    @NotNull
    private final String fileName;

    /**
     * Reads the stream to its end but does not close it; an I/O failure becomes a
     * SynchronizationException.
     */
    public Attachment(@NotNull String fileName, @NotNull InputStream content) {
        this.fileName = fileName;
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DigestOutputStream digestOut;
        try {
            digestOut = new DigestOutputStream(byteArrayOut, MessageDigest.getInstance("MD5"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Internal Error: Failed to load MD5 digest");
        }
        try {
            IOUtils.copy(content, digestOut);
        } catch (IOException e) {
            throw new SynchronizationException("Failed to load attachment content.", e);
        }

        // Taken only after the copy has fed every byte through the digest stream.
        this.contentHash = digestOut.getMessageDigest().digest();
        this.contentArray = byteArrayOut.toByteArray();
    }

    @NotNull
    public InputStream getContent() {
        return new ByteArrayInputStream(contentArray);
    }

    public long getSize() {
        return contentArray.length;
    }

    public @NotNull String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "Attachment [fileName=" + fileName + ", contentHash=" + Arrays.toString(contentHash) + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(contentHash);
        result = prime * result + (fileName == null ? 0 : fileName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Attachment other = (Attachment) obj;
        if (!Arrays.equals(contentHash, other.contentHash)) {
            return false;
        }
        if (fileName == null) {
            if (other.fileName != null) {
                return false;
            }
        } else if (!fileName.equals(other.fileName)) {
            return false;
        }
        return true;
    }
}
