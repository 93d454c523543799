/*
 * Host callback receiving the payment total and comma-separated article ids.
 */
package ru.lorrorex.swterminal.activity;

public interface MenuInputInterface {

    void onConfirmPaymentPressed(float sum, String list);

}
