// Stand-in for the Klarna on-demand SDK's RegistrationSettings (com.klarna.ondemand): the payment
// SDK is not served by any registry. A billing stand-in: the settings travel to RegistrationActivity
// as the "settings" extra.
package com.klarna.ondemand;

import java.io.Serializable;

public class RegistrationSettings implements Serializable {

    private final String phoneNumber;
    private final String merchant;

    public RegistrationSettings(String phoneNumber, String merchant) {
        this.phoneNumber = phoneNumber;
        this.merchant = merchant;
    }
}
