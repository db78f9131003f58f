package com.drabeza.model;

/**
 * The texts of one marker's info window: the car uses str1 and str2, a stop all four.
 */
public class InfoWindow {
    /**
     * Fields are set only by the constructor and have no setters, so changing a window's text
     * means replacing its map entry.
     */
    private String str1;
    private String str2;
    private String str3;
    private String str4;

    public InfoWindow(String str1, String str2, String str3, String str4) {
        this.str1 = str1;
        this.str2 = str2;
        this.str3 = str3;
        this.str4 = str4;
    }

    public String getStr1() {
        return str1;
    }

    public String getStr2() {
        return str2;
    }

    public String getStr3() {
        return str3;
    }

    public String getStr4() {
        return str4;
    }
}
