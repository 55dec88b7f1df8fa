/*
 * Records one send item's state: its index in the media list, an outcome type, and progress as a
 * byte count, which stays 0 when the two-argument constructor is used; only progress is not final,
 * and it has no setter.
 */
package com.midevik.transmission.assistant.entity;

import com.midevik.transmission.assistant.entity.event.TransmissionType;

public class TransmissionStatusModel {

    private final int position;

    private final TransmissionType type;

    private int progress;

    public TransmissionStatusModel(int position, TransmissionType type) {
        this.position = position;
        this.type = type;
    }

    public TransmissionStatusModel(int position, TransmissionType type, int progress) {
        this.position = position;
        this.type = type;
        this.progress = progress;
    }

    public int getPosition() {
        return position;
    }

    public int getProgress() {
        return progress;
    }

    public TransmissionType getType() {
        return type;
    }
}
