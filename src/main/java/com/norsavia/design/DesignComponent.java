/*
 * Pairs a component's bean with a product number. The name is stored only in the bean, so getName
 * throws NullPointerException until setGAppBean is called.
 */
package com.norsavia.design;

/**
 * A component of a design: its bean and the product it is made for
 */
public class DesignComponent {

    private GAppBean gAppBean;
    /**
     * Defaults to 0, the value meaning any product.
     */
    private int supportedProduct;

    public String getName() {
        return gAppBean.getName();
    }

    public GAppBean getGAppBean() {
        return gAppBean;
    }

    public void setGAppBean(GAppBean gAppBean) {
        this.gAppBean = gAppBean;
    }

    /**
     * @return the product the component is made for; 0 for any product
     */
    public int getSupportedProduct() {
        return supportedProduct;
    }

    public void setSupportedProduct(int supportedProduct) {
        this.supportedProduct = supportedProduct;
    }
}
