/*
 * ORMLite entity for the Purchases table, recording an in-app purchase through its stages. The
 * constructor stamps a creation time and takes the current user's uri. Each setter is synchronized
 * on the instance and reloads the row in a transaction before writing its one field, so the stored
 * row must already exist. Receipt-derived values are read from the stored receipt JSON.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Column names are exposed as constants so queries elsewhere can refer to them without string
 * literals.
 */
@DatabaseTable(tableName = "Purchases")
public class Purchase {
    public static final String ID_FIELD_NAME = "id";
    public static final String PRODUCT_ID_FIELD_NAME = "productId";
    public static final String STAGE_FIELD_NAME = "stage";
    public static final String DEVELOPER_PAYLOAD_FIELD_NAME = "developerPayload";
    public static final String SIGNATURE_FIELD_NAME = "signature";
    public static final String RECEIPT_FIELD_NAME = "receipt";
    public static final String CREATED_FIELD_NAME = "created";
    public static final String USER_GUID_FIELD_NAME = "user_guid";

    // Stage values are persisted in the database - do not change them
    public static final int PURCHASE_FAILED_BAD_RECEIPT = -2;
    public static final int PURCHASE_FAILED_UNKNOWN = -1;
    public static final int PURCHASE_BEGINNING = 0;
    public static final int PURCHASE_BILLING_COMPLETE = 1;
    public static final int PURCHASE_UPGRADE_COMPLETE = 2;
    public static final int PURCHASE_UPGRADE_FAILED_RETRY = 3;
    /**
     * The stage constants below are stored values; changing one would misread rows already saved.
     */
    public static final int MAX_RETRIES = 10;

    /**
     * 1000 * 60 * 60 * 2 = 7,200,000 milliseconds.
     */
    public static final int MIN_MS_BEFORE_HARD_FAIL = 1000 * 60 * 60 * 2; // 2 hours

    @DatabaseField(columnName=ID_FIELD_NAME, generatedId=true)
    public int id;
    
    @DatabaseField(columnName=PRODUCT_ID_FIELD_NAME)
    public String productId;
    
    /**
     * New purchases start at PURCHASE_BEGINNING (0) until setStage records progress.
     */
    @DatabaseField(columnName=STAGE_FIELD_NAME)
    public int stage = PURCHASE_BEGINNING;
    
    @DatabaseField(columnName=DEVELOPER_PAYLOAD_FIELD_NAME)
    public String developerPayload;
    
    @DatabaseField(columnName=SIGNATURE_FIELD_NAME)
    public String signature;
    
    @DatabaseField(columnName=RECEIPT_FIELD_NAME)
    public String receipt;

    @DatabaseField(columnName=CREATED_FIELD_NAME)
    public Date created;
    
    @DatabaseField(columnName=USER_GUID_FIELD_NAME)
    public String userGuid;

    public Purchase() {
        // use for ormlite
    }

    /**
     * userGuid stays null when no current user exists; getStateString then shows it as NONE.
     */
    public Purchase(String productId, String developerPayload) {
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.created = new Date();
        User currUser = ORMHelper.userDao.getCurrentUser();
        String uri = null;
        if (currUser != null) {
        	uri = currUser.userUri;
        }
        this.userGuid = uri;
    }

    /**
     * refresh reloads every field from the database, so unsaved in-memory changes to other fields
     * are overwritten before the signature is written.
     */
    public synchronized boolean setSignature(String newSignature) {
        final String sig = newSignature;

        boolean success = false;
        
        try
        {
            final Purchase purchase = this;
            
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (ORMHelper.purchaseDao.refresh(purchase) == 1) {
                        purchase.signature = sig;
                        ORMHelper.purchaseDao.update(purchase);
                    } else {
                        // Throwing here rolls back the transaction and makes the method return
                        // false when the purchase has no stored row.
                        throw new SQLException("Didn't find any purchase to update");
                    }
                    return null;
                }
            });
            
            success = true;
        }
        catch (SQLException e)
        {}
        
        return success;
    }

    /**
     * Same reload-then-write sequence as setSignature, applied to the receipt; false if the row is
     * missing or the transaction fails.
     */
    public synchronized boolean setReceipt(String newReceipt) {
        final String rec = newReceipt;
        boolean success = false;
        
        try
        {
            final Purchase purchase = this;
            
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (ORMHelper.purchaseDao.refresh(purchase) == 1) {
                        purchase.receipt = rec;
                        ORMHelper.purchaseDao.update(purchase);
                    } else {
                        throw new SQLException("Didn't find any purchase to update");
                    }
                    return null;
                }
            });
            
            success = true;
        }
        catch (SQLException e)
        {}
        
        return success;
    }

    /**
     * Same reload-then-write sequence; the stored value should be one of the stage constants
     * above.
     */
    public synchronized boolean setStage(int inStage) {
        final int s = inStage;
        boolean success = false;
        
        try
        {
            final Purchase purchase = this;
            
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (ORMHelper.purchaseDao.refresh(purchase) == 1) {
                        purchase.stage = s;
                        ORMHelper.purchaseDao.update(purchase);
                    } else {
                        throw new SQLException("Didn't find any purchase to update");
                    }
                    return null;
                }
            });
            
            success = true;
        }
        catch (SQLException e)
        {}
        
        return success;
    }

    /**
     * optString yields an empty string when the key is absent. A null receipt and unparsable JSON
     * also give an empty string, with the parse failure logged.
     */
    public String getPurchaseToken() {
        
        String purchaseToken = "";
        if (receipt == null) {
            purchaseToken = "";
        } else {
            try {
                purchaseToken = new JSONObject(this.receipt).optString("purchaseToken");
            }
            catch (JSONException e) {
                ANLog.err("Could not parse receipt JSON from database to get purchaseToken: " + e);
                purchaseToken = "";
            }
        } 

        return purchaseToken;
    }
    
    /**
     * Same parsing as getPurchaseToken for orderId, but a parse failure is not logged.
     */
    public String getOrderId() {

        String orderId = "";
        if (receipt == null) {
            orderId = "";
        } else {
            try {
                orderId = new JSONObject(this.receipt).optString("orderId");
            }
            catch (JSONException e) {
                orderId = "";
            }
        } 

        return orderId;
    }
    
    /**
     * Leaves out created and userGuid, which getStateString includes.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass()).append(": ").append("{\n");
        sb.append("\tid: ").append(this.id).append("\n");
        sb.append("\tproductId: ").append(this.productId).append("\n");
        sb.append("\tstage: ").append(this.stage).append("\n");
        sb.append("\tdeveloperPayload: ").append(this.developerPayload).append("\n");
        sb.append("\tsignature: ").append(this.signature).append("\n");
        sb.append("\treceipt: ").append(this.receipt).append("\n");
        sb.append("}");
        
        return sb.toString();
    }
    
    public String getStateString() {
        String stateString = "";
        stateString += "ProductID:";
        stateString += this.productId;
        stateString += "\n";
        stateString += "Status:";
        stateString += String.valueOf(this.stage);
        stateString += "\n";
        stateString += "Developer Payload:";
        stateString += this.developerPayload;
        stateString += "\n";
        stateString += "Receipt:";
        stateString += this.receipt;
        stateString += "\n";
        stateString += "Signature:";
        stateString += this.signature;
        stateString += "\n";
        stateString += "Date:";
        stateString += this.created;
        stateString += "\n";
        stateString += "User GUID:";
        // NONE marks a purchase made without a current user, since the constructor leaves userGuid
        // null then.
        stateString += this.userGuid == null ? "NONE" : this.userGuid;
        stateString += "\n";
        
        return stateString;
    }
}
