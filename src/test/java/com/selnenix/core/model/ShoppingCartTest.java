/*
 * Exercises ShoppingCart through small builders for products, options and items: merging equal
 * items on add, changing quantities by orderItemId, replacing an item in place, and pricing. Each
 * test builds a fresh cart, so the tests share no state.
 */
package com.selnenix.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class ShoppingCartTest {

    private static Product product(int id, String price) {
        Product product = new Product();
        product.setId(id);
        product.setPrice(new BigDecimal(price));
        return product;
    }

    private static OrderItemOption option(int id, String price, int quantity) {
        Option option = new Option();
        option.setId(id);
        option.setPrice(new BigDecimal(price));
        OptionGroup group = new OptionGroup();
        // Every option gets parent group id 1, so options differ only by option id, price and
        // quantity.
        group.setId(1);
        OrderItemOption itemOption = new OrderItemOption();
        itemOption.setOption(option);
        itemOption.setParentOptionGroup(group);
        itemOption.setQuantity(quantity);
        return itemOption;
    }

    private static OrderItem item(String orderItemId, Product product, int quantity, OrderItemOption... options) {
        OrderItem item = new OrderItem();
        item.setOrderItemId(orderItemId);
        item.setProduct(product);
        item.setQuantity(quantity);
        // Copied into an ArrayList so the item holds a resizable list, unlike the fixed-size one
        // from Arrays.asList.
        item.setOrderItemOptions(new ArrayList<>(Arrays.asList(options)));
        return item;
    }

    @Test
    public void addMergesEqualItemsAndKeepsOthersApart() {
        Product pizza = product(1, "5.00");
        ShoppingCart cart = new ShoppingCart();
        cart.addOrderItem(item("a", pizza, 1, option(7, "1.50", 1)));
        cart.addOrderItem(item("b", pizza, 2, option(7, "1.50", 1)));
        // a and b share product and options, so b joins a, and the quantities add to 1 + 2 = 3
        // despite the different orderItemIds.
        assertEquals(1, cart.getItemCount());
        assertEquals(3, cart.getItems().iterator().next().getQuantity());

        cart.addOrderItem(item("c", pizza, 1, option(7, "1.50", 1), option(8, "1.50", 1)));
        OrderItem withNote = item("d", pizza, 1, option(7, "1.50", 1));
        withNote.setInstructions("no onions");
        cart.addOrderItem(withNote);
        cart.addOrderItem(item("e", product(2, "5.00"), 1, option(7, "1.50", 1)));
        // c has an extra option, d an instruction, e another product with an equal price; none
        // merges, giving the merged item plus three.
        assertEquals(4, cart.getItemCount());
    }

    @Test
    public void incrementAndDecrementChangeOnlyTheNamedItem() {
        ShoppingCart cart = new ShoppingCart();
        cart.addOrderItem(item("a", product(1, "5.00"), 2));
        cart.addOrderItem(item("b", product(2, "3.00"), 1));

        cart.decrementOrderItem("a");
        assertEquals(1, cart.getItems().iterator().next().getQuantity());
        // b drops from 1 to 0 and leaves the cart, while a at 1 stays.
        cart.decrementOrderItem("b");
        assertEquals(1, cart.getItemCount());
        assertEquals("a", cart.getItems().iterator().next().getOrderItemId());
        cart.incrementOrderItem("a");
        assertEquals(2, cart.getItems().iterator().next().getQuantity());
    }

    @Test
    public void replaceSwapsTheMatchingItemInPlace() {
        ShoppingCart cart = new ShoppingCart();
        cart.addOrderItem(item("a", product(1, "5.00"), 1));
        cart.addOrderItem(item("b", product(2, "3.00"), 1));
        cart.addOrderItem(item("c", product(3, "4.00"), 1));
        OrderItem newB = item("b", product(4, "9.00"), 2);

        // Matched by orderItemId, the new object takes b's place between a and c, even with
        // another product and quantity.
        cart.replaceOrderItem(newB);
        Iterator<OrderItem> items = cart.getItems().iterator();
        assertEquals("a", items.next().getOrderItemId());
        assertSame(newB, items.next());
        assertEquals("c", items.next().getOrderItemId());

        cart.replaceOrderItem(item("x", product(5, "1.00"), 1));
        // No item has id "x", so the cart keeps three items.
        assertEquals(3, cart.getItemCount());
    }

    @Test
    public void valueSumsUnitPricePlusOptionsTimesQuantity() {
        ShoppingCart cart = new ShoppingCart();
        // An empty cart is worth zero.
        assertEquals(0, cart.getValue().signum());
        cart.addOrderItem(item("a", product(1, "5.00"), 2, option(7, "1.50", 1)));
        cart.addOrderItem(item("b", product(2, "2.00"), 3, option(8, "0.75", 4)));
        // (5.00 + 1.50) * 2 + (2.00 + 0.75 * 4) * 3
        assertEquals("28.00", cart.getValue().toPlainString());
        // b's unit price is 2.00 + 0.75 × 4 = 5.00, so one fewer b takes 28.00 to 23.00.
        cart.decrementOrderItem("b");
        assertEquals("23.00", cart.getValue().toPlainString());
    }
}
