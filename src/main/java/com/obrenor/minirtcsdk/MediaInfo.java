/*
 * Holds the conversation, member and media ids of one media, read by enableMedia and printed by
 * toString.
 */
package com.obrenor.minirtcsdk;

/**
 * Contains data needed for internal and external logs
 */
public class MediaInfo {
    private String conversationId;
    private String mediaId;
    private String memberId;

    /**
     * Arguments come mediaId, conversationId, memberId, unlike the field order; all are Strings,
     * so a swapped call still compiles.
     */
    public MediaInfo(String mediaId, String conversationId, String memberId) {
        this.conversationId = conversationId;
        this.mediaId = mediaId;
        this.memberId = memberId;
    }

    @Override
    public String toString() {
        return "MediaInfo: mediaId=" + mediaId + " memberId=" + memberId + " conversationId=" + conversationId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getConversationId() {
        return conversationId;
    }
}
