/*
 * Carries one parse of a page from ConditionStrings. The state is set for both login and applet
 * pages, while parseAppletHtml reads the product, user, customer and licence strings from the
 * applet page. getStates returns a shared enum constant, so the message it carries is held by that
 * constant for the whole process, not by this result.
 */
package com.norberen.ud;

/**
 * What ConditionStrings reads from a page: the login state, and on the applet page the product, user,
 * customer and licence info.
 */
public class ParseResult {

    private LoginStates states;
    private String productInfo;
    private String userInfo;
    private String customerInfo;
    private String licenseInfo;

    public LoginStates getStates() {
        return states;
    }

    public void setStates(LoginStates states) {
        this.states = states;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(String productInfo) {
        this.productInfo = productInfo;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getCustomerInfo() {
        return customerInfo;
    }

    public void setCustomerInfo(String customerInfo) {
        this.customerInfo = customerInfo;
    }

    public String getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(String licenseInfo) {
        this.licenseInfo = licenseInfo;
    }
}
