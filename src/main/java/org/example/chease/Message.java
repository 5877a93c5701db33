package org.example.chease;

import android.content.Context;

/**
 * One chat bubble: a text or a file, sent by me or received, with its display time and the
 * server's read mark.
 */
final class Message {

    enum FileType { IMAGE, DOCUMENT }

    private final boolean mine;
    private final String timestamp;   // already converted for display
    private final String text;        // the text, or the file name of a file message
    private final FileType fileType;  // null for a text message
    private final String id;          // server id: the blob id of a file message
    private final String readAt;      // null until the receiver has read it

    /** A file message: text holds the file name and id the blob id. */
    Message(boolean mine, String timestamp, String fileName, FileType fileType, String blobId,
            String readAt) {
        this.mine = mine;
        this.timestamp = timestamp;
        this.text = fileName;
        this.fileType = fileType;
        this.id = blobId;
        this.readAt = readAt;
    }

    static Message text(boolean mine, String timestamp, String text, String id, String readAt) {
        return new Message(mine, timestamp, text, null, id, readAt);
    }

    boolean isMine() {
        return mine;
    }

    String getTimestamp() {
        return timestamp;
    }

    /** The text of a text message, or the file name of a file message. */
    String getText() {
        return text;
    }

    /** Null for a text message. */
    FileType getFileType() {
        return fileType;
    }

    boolean isFile() {
        return fileType != null;
    }

    /** The blob id of a file message; null for a text message. */
    String getBlobId() {
        return fileType != null ? id : null;
    }

    String getFileName(Context context) {
        return text;
    }

    boolean isRead() {
        return readAt != null;
    }
}
