/*
 * Carries a send state for one item by position, or for the whole batch when position is -1.
 */
package com.midevik.transmission.assistant.entity.event;

/**
 * 发送事件；position为-1时表示整批
 */
public class SendFileEvent {

    private final int position;

    private final TransmissionType type;

    /**
     * A position alone means that item is now sending.
     */
    public SendFileEvent(int position) {
        this(position, TransmissionType.SENDING);
    }

    public SendFileEvent(TransmissionType type) {
        this(-1, type);
    }

    public SendFileEvent(int position, TransmissionType type) {
        this.position = position;
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public TransmissionType getType() {
        return type;
    }
}
