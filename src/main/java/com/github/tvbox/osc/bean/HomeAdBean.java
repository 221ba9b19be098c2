/*
 * Holds the image address of one home-screen advertisement.
 */
package com.github.tvbox.osc.bean;

public class HomeAdBean {
    public String imgUrl;
}
