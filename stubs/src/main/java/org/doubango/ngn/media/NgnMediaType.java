/* Stand-in for the doubango NGN engine (org.doubango.ngn). */
package org.doubango.ngn.media;

public enum NgnMediaType {
    None, Audio, Video, AudioVideo, Chat, FileTransfer;

    public static boolean isAudioVideoType(NgnMediaType type) {
        return type == Audio || type == Video || type == AudioVideo;
    }

    public static boolean isChat(NgnMediaType type) {
        return type == Chat;
    }

    public static boolean isFileTransfer(NgnMediaType type) {
        return type == FileTransfer;
    }
}
