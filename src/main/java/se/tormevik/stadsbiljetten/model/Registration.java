/*
 * Plain holder for registration identifiers: aId, an app GUID, a phone number and a device token.
 */
package se.tormevik.stadsbiljetten.model;

public class Registration {
    private String aId;
    private String appGuid;
    private String phoneNumber;
    private String deviceToken;

    public String getAId() {
        return aId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAppGuid() {
        return appGuid;
    }

    public void setAId(String aId) {
        this.aId = aId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Concatenates labels and values with no separator between entries and leaves the device token
     * out.
     */
    @Override
    public String toString() {
        return "aId:" + aId + "appGuid:" + appGuid + "phoneNumber:" + phoneNumber;
    }
}
