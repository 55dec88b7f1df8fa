/*
 * Carries one line of receive-log text, fixed at construction.
 */
package com.midevik.transmission.assistant.entity.event;

/**
 * 接收事件，info为日志文字
 */
public class ReceiveFileEvent {

    private final String info;

    public ReceiveFileEvent(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
