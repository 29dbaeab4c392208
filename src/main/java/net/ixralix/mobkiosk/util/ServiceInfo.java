/*
 * Holds one service entry parsed from the server list; the constructor keeps only the French
 * summary. The five private fields are what Gson writes into the stored service list.
 */
package net.ixralix.mobkiosk.util;

public class ServiceInfo {

    private int id=0;
    private String name="";
    private Double minAmount=0.0;
    private Double maxAmount=0.0;
    private String summary="";

    public ServiceInfo (int id, String name, String summary_ar, String summary_fr, Double minAmount, Double maxAmount, String Par1){
        this.summary = summary_fr;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.id = id;
        this.name = name;
    }
    public String getName() {
        return this.name;
    }
    public int getId() {
        return this.id;
    }

}
