/*
 * Stand-in for the app store's side of orders, which can't be had here. It answers every order
 * unpaid, except the orders a test has marked paid through AppService.acceptOrder.
 */
package appservice;

import java.util.HashSet;
import java.util.Set;

class Store {

    private final Set<String> paidOrders = new HashSet<String>();

    void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    boolean isPaid(String orderId) {
        return paidOrders.contains(orderId);
    }
}
