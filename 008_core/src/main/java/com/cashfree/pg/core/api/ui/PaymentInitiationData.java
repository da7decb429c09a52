package com.cashfree.pg.core.api.ui;

import com.cashfree.pg.core.api.state.PaymentMode;

/**
 * What the user picked for one payment attempt. The meaning of id depends on the mode: the VPA
 * for UPI collect, the app package for UPI intent, the provider nick for wallet and pay later.
 */
public class PaymentInitiationData {

    private final PaymentMode paymentMode;
    private String name;
    private String id;
    private int code;
    private String phoneNo;
    private String imageURL;
    private String imageRawData;
    private boolean saveMethod;

    public PaymentInitiationData(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
    }

    public PaymentMode getPaymentMode() {
        return paymentMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * The UPI app's icon as Base64.
     */
    public String getImageRawData() {
        return imageRawData;
    }

    public void setImageRawData(String imageRawData) {
        this.imageRawData = imageRawData;
    }

    public boolean isSaveMethod() {
        return saveMethod;
    }

    public void setSaveMethod(boolean saveMethod) {
        this.saveMethod = saveMethod;
    }
}
