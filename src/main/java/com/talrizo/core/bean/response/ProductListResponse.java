/*
 * Wraps a list of products in a server answer; products stays null until set, so check isSuccess
 * first.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.Product;
import java.util.List;

/**
 * A list of products.
 */
public class ProductListResponse extends ResultUtils {

    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
