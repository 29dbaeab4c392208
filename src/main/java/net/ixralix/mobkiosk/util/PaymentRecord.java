/*
 * Data holder for one payment: the service number, external id, amount and fee, two typed
 * parameters, and a payment id, description, registration date and state. The fields are
 * package-private, so classes in this package can read or write them directly as well as through
 * the accessors.
 */
package net.ixralix.mobkiosk.util;

public class PaymentRecord {
    int service;
    String description;
    String extId;
    Long paymentId;
    /**
     * fee, amount and paymentId are boxed, so they are null until set and their getters can return
     * null; unboxing such a value into a primitive throws NullPointerException.
     */
    Double fee;
    Double amount;
    String param1;
    String regDate;
    int parType1;
    int parType2;
    String param2;
    /**
     * service, parType1 and parType2 start at 0 unless assigned; state starts at 0 and only
     * setState changes it.
     */
    int state;

    /**
     * Leaves every object field null and every int 0, for callers that fill the record through
     * setters.
     */
    public PaymentRecord() {
    }

    /**
     * Sets the eight request-side fields; paymentId, description, regDate and state stay at their
     * defaults.
     */
    public PaymentRecord(int service,
                         String extId,
                         Double amount,
                         Double fee,
                         int parType1,
                         String param1,
                         int parType2,
                         String param2) {
        this.service = service;
        this.extId = extId;
        this.amount = amount;
        this.fee = fee;
        this.parType1 = parType1;
        this.param1 = param1;
        this.parType2 = parType2;
        this.param2 = param2;
    }

    public Double getAmount() {
        return amount;
    }

    public void setParType1(int parType1) {
        this.parType1 = parType1;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setParType2(int parType2) {
        this.parType2 = parType2;
    }

    public void setFee(Double fee) {
        this.fee = fee;
    }


    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getExtId() {
        return extId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPayId(int payId) {

    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public Double getFee() {
        return fee;
    }

    public int getParType1() {
        return parType1;
    }

    public void setPayDate(String payDate) {

    }

    public void setRPar2(String rPar2) {

    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public void setRPar3(String rPar3) {

    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    public void setService(int service) {
        this.service = service;
    }

    public int getService() {
        return service;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public void setRPar1(String rPar1) {

    }

    public int getParType2() {
        return parType2;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public int getState() {
        return state;
    }

    public String getRegDate() {
        return regDate;
    }
}
