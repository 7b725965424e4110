/*
 * Mutable receipt model: text lines, a charset, a VAT text and a total sum, with the driver info
 * fixed at construction. The defaults are UTF-8, an empty VAT and a zero sum, so a check filled
 * with lines alone already has every value the printer needs.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

/**
 * Чек, заполняемый скриптом тарифа (PrintCheck.Data/Encoding/Vat/Sum) для печати.
 */
public class Check {
    private DriverInfo driverInfo;
    private ArrayList<String> data = new ArrayList<String>();
    /**
     * Charset name used to encode each line for the printer.
     */
    private String charsetName = "UTF-8";
    private String vat = "";
    private float totalSum = 0;

    public Check(DriverInfo driverInfo) {
        this.driverInfo = driverInfo;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public void addData(String s) {
        data.add(s);
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes show up in the check.
     */
    public ArrayList<String> getData() {
        return data;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setVAT(String vat) {
        this.vat = vat;
    }

    public String getVAT() {
        return vat;
    }

    public void setTotalSum(float totalSum) {
        this.totalSum = totalSum;
    }

    public float getTotalSum() {
        return totalSum;
    }
}
