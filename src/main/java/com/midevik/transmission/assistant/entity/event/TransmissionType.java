/*
 * Lists the four transfer states that send events carry.
 */
package com.midevik.transmission.assistant.entity.event;

/**
 * 传输状态
 */
public enum TransmissionType {
    SENDING, PROGRESS, SUCCESS, FAIL
}
