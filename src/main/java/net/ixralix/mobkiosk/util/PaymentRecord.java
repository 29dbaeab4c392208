package net.ixralix.mobkiosk.util;

public class PaymentRecord {
    int code;
    String label;
    String name;
    Long paymentId;
    Double fee;
    Double amount;
    String reference;
    String token;
    int state;
    int update;
    String rest;
    int kind;

    public PaymentRecord() {
    }

    public PaymentRecord(int code,
                         String name,
                         Double amount,
                         Double fee,
                         int state,
                         String reference,
                         int update,
                         String rest) {
        this.code = code;
        this.name = name;
        this.amount = amount;
        this.fee = fee;
        this.state = state;
        this.reference = reference;
        this.update = update;
        this.rest = rest;
    }

    public Double getAmount() {
        return amount;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public void setFee(Double fee) {
        this.fee = fee;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setSequence(int sequence) {

    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Double getFee() {
        return fee;
    }

    public int getState() {
        return state;
    }

    public void setMemo(String memo) {

    }

    public void setTitle(String title) {

    }

    public void setRest(String rest) {
        this.rest = rest;
    }

    public void setNote(String note) {

    }

    public String getReference() {
        return reference;
    }

    public String getRest() {
        return rest;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public void setHint(String hint) {

    }

    public int getUpdate() {
        return update;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getKind() {
        return kind;
    }

    public String getToken() {
        return token;
    }
}
