package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for Purchase rows. create and update log SQLException and return -1 instead of throwing. The
 * query helpers return an empty list or null on failure.
 */
public class PurchaseDao extends BaseDaoImpl<Purchase, Integer> {
    public PurchaseDao(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Purchase.class);
    }
    
    /**
     * Stamps the creation time just before the insert, so the getPurchases methods can sort newest
     * first by "created".
     */
    @Override
    public int create(Purchase p) {
        int result = -1;
        try {
            p.created = new Date();
            result = super.create(p);
        } catch(SQLException e) {
            ANLog.err("SQLException in create(): " + e.toString());
        }
        
        return result;
    }
    
    @Override
    public int update(Purchase p) {
        int result = -1;
        try {
            result = super.update(p);
        } catch(SQLException e) {
            ANLog.err("SQLException in update(): " + e.toString());
        }
        
        return result;
    }
    
    /**
     * Returns an existing purchase if one exists with this <code>developerPayload</code> and <code>productId</code>
     * or creates a new one
     */
    public Purchase getOrCreatePurchase(final String productId, final String developerPayload) {
        // Looks up the row first, so repeated calls with the same pair reuse one row instead of
        // inserting another.
        Purchase p = getPurchase(productId, developerPayload);
        if (p == null) {
            p = new Purchase(productId, developerPayload);
            create(p);
        }
        
        return p;
    }
    
    /**
     * Returns an existing purchase if one exists with this <code>developerPayload</code> and <code>productId</code>
     */
    @SuppressWarnings("unchecked")
    public Purchase getPurchase(final String productId, final String developerPayload) {
        final ArrayList<Purchase> purchases = new ArrayList<Purchase>();

        // Queries through the shared ORMHelper.purchaseDao rather than through this instance.
        final QueryBuilder<Purchase, Integer> qBuilder = ORMHelper.purchaseDao.queryBuilder();

        try {
            final Where<Purchase, Integer> where = qBuilder.where();

            where.and(
                    where.eq("developerPayload", developerPayload),
                    where.eq("productId", productId));

            // sort results
            qBuilder.orderBy("id", false);

            // prepare our sql statement
            final PreparedQuery<Purchase> purchaseQuery = qBuilder.prepare();

            // Results are sorted by id descending. If several rows share the pair, the one with
            // the highest id comes first and is the one returned.
            purchases.addAll(ORMHelper.purchaseDao.query(purchaseQuery));

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returns null both when nothing matches and when the query threw.
        return purchases.size() > 0 ? purchases.get(0) : null;
    }
    
    /**
     * Get a list of purchases within a certain stage that match a particular product Id.
     * The list is sorted in descending order.
     * 
     * @return a list of purchases the meet the search criteria
     */
    public List<Purchase> getPurchases(final String productId, final int stage) {
        final ArrayList<Purchase> purchases = new ArrayList<Purchase>();
        
        final QueryBuilder<Purchase, Integer> qBuilder = ORMHelper.purchaseDao.queryBuilder();
        try {
            final Where<Purchase, Integer> w = qBuilder.where();
            // Both productId and stage must match. Results are newest first by "created".
            w.and(w.eq("productId", productId), w.eq("stage", stage));
            
            qBuilder.orderBy("created", false);
            
            final PreparedQuery<Purchase> purchasesQuery = qBuilder.prepare();
            purchases.addAll(query(purchasesQuery));
        } catch (SQLException e) {
            // On failure the list stays empty, so callers cannot tell an error from having no
            // matches.
            ANLog.warn("Likely returning empty list of purchases. There was an exception querying purchases for " + productId + " in stage " + stage + ": " + e);
        }
        
        return purchases;
    }
 
    /**
     * Get a list of purchases within a certain stage. The list is sorted in descending order.
     * 
     * @return a list of purchases the meet the search criteria
     */
    public List<Purchase> getPurchases(final int stage) {
        final ArrayList<Purchase> purchases = new ArrayList<Purchase>();
        
        final QueryBuilder<Purchase, Integer> qBuilder = ORMHelper.purchaseDao.queryBuilder();
        try {
            final Where<Purchase, Integer> w = qBuilder.where();
            // Filters on stage only, across all products.
            w.eq("stage", stage);
            
            qBuilder.orderBy("created", false);
            
            final PreparedQuery<Purchase> purchasesQuery = qBuilder.prepare();
            purchases.addAll(query(purchasesQuery));
        } catch (SQLException e) {
            ANLog.warn("Likely returning empty list of purchases. There was an exception querying purchases in stage " + stage + ": " + e);
        }
        
        return purchases;
    }
    
    /**
     * Query for a purchase by its id
     * 
     * @return a purchase with the specified Id, or null if no record is found.
     */
    public Purchase getPurchaseByIdOrNull(int purchaseId) {
        Purchase purchase = null;
        try {
            // Returns null when no row has this id. An SQLException is logged and also gives null.
            purchase = queryForId(purchaseId);
        } catch (SQLException e) {
            //can't find match, so return null.
            ANLog.warn("There was an error query for purchase with id: " + purchaseId + ". Here is the error: " + e);
        }
        return purchase;
    }


}
