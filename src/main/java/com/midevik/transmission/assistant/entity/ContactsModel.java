/*
 * Holds one contact entry as a name, a value and its data type, filled through setters. Equality
 * and hashing both use all three fields, with nulls allowed through Objects, so two entries with
 * the same values are equal and hash alike.
 */
package com.midevik.transmission.assistant.entity;

import java.util.Objects;

/**
 * 联系人的一个号码
 */
public class ContactsModel {

    /**
     * 联系人姓名
     */
    private String name;

    /**
     * 号码
     */
    private String content;

    /**
     * 数据类型
     */
    private String mimeType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and rejects null.
        if (!(o instanceof ContactsModel)) {
            return false;
        }
        ContactsModel that = (ContactsModel) o;
        return Objects.equals(name, that.name) && Objects.equals(content, that.content)
                && Objects.equals(mimeType, that.mimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, content, mimeType);
    }
}
