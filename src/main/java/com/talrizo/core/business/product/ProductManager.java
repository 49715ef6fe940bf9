/*
 * Loads products from two endpoints through one shared load method and keeps them in two places.
 * Every product ever loaded goes into a map by id, which getProduct reads, while only the category
 * load replaces the membership list that getProducts returns. Both stores are guarded by the
 * instance's lock, and the list is handed out only as a copy. Nothing is ever removed from the
 * map, so products from earlier loads can still be found.
 */
package com.talrizo.core.business.product;

import android.content.Context;

import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.net.NoAuthRequest;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products on sale, loaded from the server by membership category or by program, and kept.
 */
public class ProductManager {

    private static final ProductManager instance = new ProductManager();

    /**
     * Insertion-ordered by first load; a later product with the same id replaces the value but
     * keeps its place.
     */
    private final Map<Long, Product> products = new LinkedHashMap<Long, Product>();
    private List<Product> memberProducts = new ArrayList<Product>();

    public static ProductManager getInstance() {
        return instance;
    }

    /** The membership products last loaded; empty before any load. */
    public synchronized List<Product> getProducts() {
        return new ArrayList<Product>(memberProducts);
    }

    public synchronized Product getProduct(long id) {
        // Returns null for an id that no load has returned.
        return products.get(id);
    }

    /**
     * Called from the response callback and synchronized, so it never runs at the same time as the
     * getters.
     */
    private synchronized void keep(List<Product> list, boolean members) {
        for (Product p : list) {
            products.put(p.getId(), p);
        }
        if (members) {
            // Copied, so later changes to the answer's list do not reach the list that getProducts
            // copies from.
            memberProducts = new ArrayList<Product>(list);
        }
    }

    public void loadProducts(Context context, long categoryId, HttpClient.ResponseCallback<ProductListResponse> callback) {
        // members is true, so this answer replaces the membership list.
        load(new NoAuthRequest(context, "/product/list").put("categoryId", categoryId), true, callback);
    }

    public void loadProductsByProgramIds(Context context, Collection<Integer> programIds, HttpClient.ResponseCallback<ProductListResponse> callback) {
        // members is false, so these products only join the map and the membership list is left
        // alone.
        load(new NoAuthRequest(context, "/product/byProgramIds").putList("programIds", programIds), false, callback);
    }

    private void load(HttpRequest request, final boolean members, final HttpClient.ResponseCallback<ProductListResponse> callback) {
        HttpClient.execute(request, ProductListResponse.class, new HttpClient.ResponseCallback<ProductListResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProductListResponse result) {
                // A failed answer or a null list changes neither store; the callback below still
                // runs.
                if (ResultUtils.isSuccess(result) && result.getProducts() != null) {
                    keep(result.getProducts(), members);
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }
}
