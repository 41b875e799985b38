/*
 * Holds a User, a reset-password URL string and a Locale, each null until set.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.User;

import java.util.Locale;

public class SendUserResetPasswordDTO {

    private User user;
    /**
     * Stored as plain text; nothing here builds, encodes or validates the URL.
     */
    private String resetPasswordUrl;
    private Locale locale;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getResetPasswordUrl() {
        return resetPasswordUrl;
    }

    public void setResetPasswordUrl(String resetPasswordUrl) {
        this.resetPasswordUrl = resetPasswordUrl;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
