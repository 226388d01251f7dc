package com.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the billing service says are owned, by sku.
 */
public class Inventory 
{
    /**
     * A second purchase of the same sku replaces the first but keeps its place. getAllPurchases
     * returns a copy in insertion order.
     */
    Map<String,Purchase> mPurchaseMap = new LinkedHashMap<String,Purchase>();

    void addPurchase(Purchase p) 
    {
        mPurchaseMap.put(p.getSku(), p);
    }

    public List<Purchase> getAllPurchases() 
    {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
