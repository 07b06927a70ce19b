/*
 * Mutable holder for the account fields that SmilingCloudApi.getSmilingAccountInfo copies from the
 * provider's Bundle, plus the phone number from a second call. Any field is null when its key was
 * missing or that call failed, and toString prints all four, phone number included.
 */
package com.draberen.appbaselayer.model;

public class SmilingAccount {
    private String avatarUrl;
    private String nickName;
    private String phoneNumber;
    private String uid;

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getUid() {
        return this.uid;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String toString() {
        return "mUid " + this.uid + " mNickName " + this.nickName + " mPhoneNumber " + this.phoneNumber + " mAvatarUrl " + this.avatarUrl;
    }
}
