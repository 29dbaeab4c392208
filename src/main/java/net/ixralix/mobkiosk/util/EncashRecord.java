/*
 * Holds one row read from the Encash table: its id, quantity, total and registration time as text,
 * filled through setters by PaymentDatabase.queryEncash and read back through the getters.
 */
package net.ixralix.mobkiosk.util;

public class EncashRecord {

    Long id;
    int qty;
    Double total;
    String regDate;

    public EncashRecord(){}

    public void setPrinted(int i) {

    }

    public void setSended(int i) {
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRegDate(String regDate) { this.regDate = regDate; }

    public Long getId() {
        return id;
    }

    public int getQty() {
        return qty;
    }

    public Double getTotal() {
        return total;
    }

    public String getRegDate() {
        return regDate;
    }
}
