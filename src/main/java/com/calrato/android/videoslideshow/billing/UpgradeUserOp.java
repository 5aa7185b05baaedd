/*
 * Sends a completed in-app purchase's receipt to the backend orders endpoint and, if the server
 * accepts it, refreshes the current user from the server, then reports the outcome to a Handler.
 * The constructor keeps only the purchase id. run() reloads the purchase and the current user from
 * the database and builds one JSON POST with buildUpgradeRequest. It sends that POST up to three
 * times, and processResponseAndUpdateUser turns each HTTP status into a HandlerMessages code. The
 * last code reached is posted with arg1 set to the purchase id and arg2 to -1, and any exception
 * in run() is posted as UpgradeUserFailed instead.
 */
package com.calrato.android.videoslideshow.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.Purchase;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.operations.ANError;
import com.calrato.android.slideshowbackend.operations.UpdateUserOp;
import com.calrato.android.videoslideshow.EnvironmentConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Authenticates a receipt with the server and upgrades the user.
 *
 * Outside production, a purchase with the Google test id
 * (android.test.purchased) is sent with a real product id instead.
 */
public class UpgradeUserOp extends AbstractControllableOp
{
    /**
     * Receivers read Message.what as the ordinal of these values, so reordering or inserting a
     * value changes the codes they see.
     */
    public enum HandlerMessages {
        UpgradeUserSucceeded,
        UpgradeUserFailedBadReceipt,
        UpgradeUserFailedUnauthorized,
        UpgradeUserFailedServiceUnavailable,
        UpgradeUserFailedBadRequest,
        UpgradeUserFailed;
    }

	Context				   context;
	/**
	 * mPurchase stays null until run() reloads it and is set back to null when that lookup throws,
	 * while mPurchaseId is set once in the constructor.
	 */
	protected Purchase		mPurchase;
	protected int			mPurchaseId;
	
	private Handler mHandler;

    /**
     * Rejects a null purchase or one whose stage is not PURCHASE_BILLING_COMPLETE, so only billed
     * purchases become ops; with a null handler the retry loop's result is not posted.
     */
    public UpgradeUserOp(Handler callbackHandler, Purchase purchase)
        throws IllegalStateException
    {
    	if ((purchase == null) || (purchase.stage != Purchase.PURCHASE_BILLING_COMPLETE))
    	{
        	throw new IllegalStateException("Purchase supplied to UpgradeUserOp is not valid for crediting user!");    		
    	}
    	
        mPurchaseId = purchase.id;
        mHandler = callbackHandler;
    }
	
	@Override
	public void run()
	{
        try
        {
        	HttpClient client = getThreadSafeClient();

            // Get latest user and purchase info
            User currUser = ORMHelper.userDao.getCurrentUser();
            // Both reads happen when the op runs, not when it is built, so a user or purchase
            // changed while the op waited is picked up.
            reloadPurchase();

            // If the purchase could not be loaded, run() ends without posting any message.
            if (mPurchase != null)
            {
                ANLog.info("\n\n------------\nNow about to upgrade with the following Purchase: " + mPurchase);
                // The argument and user-mismatch checks in buildUpgradeRequest throw here, before
                // any network call, and are caught below as UpgradeUserFailed.
                HttpUriRequest upgradeReq = buildUpgradeRequest(currUser, mPurchase);

                // All three attempts reuse the same request. Example: 503, 503, 200 sends three
                // requests and posts UpgradeUserSucceeded; a 403 on the first try stops at once
                // with UpgradeUserFailedBadReceipt.
                int tries = 3;
                Message returnMsg = null;

                do
                {
                    tries--;

                    // An IOException from execute leaves the loop immediately, so a network error
                    // gets no further attempt.
                    HttpResponse upgradeResp = client.execute(upgradeReq);
                    returnMsg = processResponseAndUpdateUser(upgradeResp, currUser, mPurchase);

                    // Stop retrying on success or on a failure that a retry cannot fix
                    if ((returnMsg != null) && (returnMsg.what == HandlerMessages.UpgradeUserSucceeded.ordinal()
                    		       || (returnMsg.what == HandlerMessages.UpgradeUserFailedBadReceipt.ordinal())
                    		       || (returnMsg.what == HandlerMessages.UpgradeUserFailedBadRequest.ordinal())
                    		       || (returnMsg.what == HandlerMessages.UpgradeUserFailedUnauthorized.ordinal()))
                            )
                    {
                        // Only UpgradeUserFailedServiceUnavailable and plain UpgradeUserFailed
                        // fall through to another attempt, and plain UpgradeUserFailed includes a
                        // 200 or 201 whose user refresh failed.
                        tries = 0;
                    }
                } while (tries > 0);

                // Always send back the last message that occurred ... could be fail
                if ((mHandler != null) && (returnMsg != null))
                {
                    // Only the final attempt's message is posted and earlier failures are dropped;
                    // Handler.sendMessage sets the target, so the untargeted Message built by
                    // processResponseAndUpdateUser reaches mHandler.
                    mHandler.sendMessage(returnMsg);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // Thrown by buildUpgradeRequest when the user is missing or anonymous, the purchase is
            // missing, or the purchase is still at PURCHASE_BEGINNING.
            ANLog.info("Unable to upgrade user due to exception: " + e);
            mHandler.sendMessage(Message.obtain(mHandler, HandlerMessages.UpgradeUserFailed.ordinal(),
                                                mPurchaseId,
                                                -1));
        }
        catch (IOException ioE)
        {
            // Network failures from execute end here after a single attempt.
            ANLog.info("Unable to upgrade user due to exception: " + ioE);
            mHandler.sendMessage(Message.obtain(mHandler, HandlerMessages.UpgradeUserFailed.ordinal(),
                                                mPurchaseId,
                                                -1));
        }
        catch (IllegalStateException itE)
        {
            // Thrown by buildUpgradeRequest when the current user's URI is null or differs from
            // the purchase's userGuid.
            ANLog.info("Unable to upgrade user due to exception: " + itE);
            mHandler.sendMessage(Message.obtain(mHandler, HandlerMessages.UpgradeUserFailed.ordinal(),
                                                mPurchaseId,
                                                -1));
        }
        catch (Exception unknownE)
        {
            // Every exception branch posts the same code, UpgradeUserFailed with arg1 = purchase
            // id and arg2 = -1, so the cause shows only in the log.
            ANLog.info("Unable to upgrade user due to exception: " + unknownE);
            mHandler.sendMessage(Message.obtain(mHandler, HandlerMessages.UpgradeUserFailed.ordinal(),
                                                mPurchaseId,
                                                -1));
        }
	}
	

    /**
     * Rereads mPurchase from the purchase table by id; a SQLException is logged and leaves
     * mPurchase null, which run() treats as nothing to do.
     */
    protected void reloadPurchase()
    {
        try
        {
            mPurchase = ORMHelper.purchaseDao.queryForId(mPurchaseId);
        }
        catch (SQLException e)
        {
            ANLog.info("Could not load purchase with id: " + mPurchaseId);
            mPurchase = null;
        }
    }

    /*
        Expected JSON:
        {
            order : {
                receipt :
                signature :
                payload {
                    productId :
                    price :
                    orderId :
                }
            }
        }
    */

    public class StubPayload
    {
        /**
         * These field names become JSON keys through Gson, so renaming one changes what the server
         * receives.
         */
        String price = "";
        String orderId = "";
        String productId = "";

        StubPayload() { }
    }
    public class StubOrder
    {
        /**
         * Gson serializes this object as the value that buildUpgradeRequest wraps under the order
         * key; payload stays null until buildUpgradeRequest sets it.
         */
        String signature = "";
        String receipt = "";
        StubPayload payload = null;

        StubOrder() { }
    }

    /**
     * Reports invalid input by throwing IllegalArgumentException or IllegalStateException, and
     * returns null only when the JSON body cannot be encoded.
     */
    protected HttpUriRequest buildUpgradeRequest(User user, Purchase purchase)
        throws IllegalArgumentException, IllegalStateException
    {
        HttpPost upgradeReq = null;
        try
        {
        	if ((user == null) ||
    		    (purchase == null) ||
    		    (user.isAnonymous) ||
    		    (purchase.stage == Purchase.PURCHASE_BEGINNING))
    		{
        		throw new IllegalArgumentException("Invalid argument for building upgrade request. ");
    		}
        	
            // Verify purchase matches user
            if ((user.userUri == null) ||
                (!user.userUri.equals(purchase.userGuid)))
            {
                // A null userUri also fails this check, so a purchase can only be credited to the
                // user whose URI matches its userGuid.
                throw new IllegalStateException("Current user (" + user.userUri + ") does not match " +
                                                "user that made original purchase (" + purchase.userGuid + ")");
            }

            upgradeReq = new HttpPost(SlideshowBackendConfig.getAndroidOrdersEndpoint());
            SlideshowBackendUtil.addStandardHeaders(upgradeReq);

            StubOrder orderData = new StubOrder();
            orderData.payload = new StubPayload();

            orderData.signature = purchase.signature;
            orderData.receipt = purchase.receipt;

            // Example: outside production the test id is replaced by the hard-coded product id,
            // while in production even the test id is sent unchanged. The price below is chosen
            // from purchase.productId: the hard-coded id gives 4.99 and any other id gives 29.99.
            if ((EnvironmentConfig.CURRENT_ENVIRONMENT != EnvironmentConfig.Environment.PRODUCTION) &&
                (purchase.productId.equals("android.test.purchased")))
            {
                ANLog.info("EXECUTING TEST PURCHASE!!");
                orderData.payload.productId = "com.calrato.android.plus.month";
            }
            else
            {
                orderData.payload.productId = purchase.productId;
            }
            // Price is inferred from the product id
            if (purchase.productId.equals("com.calrato.android.plus.month"))
                orderData.payload.price = "4.99";
            else
                orderData.payload.price = "29.99";

            orderData.payload.orderId = purchase.getOrderId();
            // A null or empty store order id is replaced by a prefixed random UUID, so the payload
            // always carries a nonempty orderId.
            if ((orderData.payload.orderId == null) ||
                (orderData.payload.orderId.equals("")))
            {
                orderData.payload.orderId = "clientSideGeneratedOrderID_" + UUID.randomUUID();
            }

            Gson orderGson = new Gson();
            String jsonifiedOrder = orderGson.toJson(orderData, StubOrder.class);
            // Gson produces only the inner object, and this line adds the outer order key from the
            // expected shape.
            jsonifiedOrder = "{\"order\" : " + jsonifiedOrder + "}";

            // StringEntity's constructor declares UnsupportedEncodingException, the one checked
            // exception handled below.
            upgradeReq.setEntity(new StringEntity(jsonifiedOrder));
        }
        catch (UnsupportedEncodingException e)
        {
            // On that failure the caller receives null instead of a request.
            upgradeReq = null;
        }
        return upgradeReq;
    }

    /**
     * Maps one HTTP response to a Message that starts as UpgradeUserFailed with arg2 = -1. arg1
     * takes the purchase id whenever a purchase is given. A null purchase, a null response, or a
     * missing or anonymous user keeps that default.
     */
    protected Message processResponseAndUpdateUser(HttpResponse serviceResp, User user,
    		                                       Purchase purchase)
    {
    	Message msg = Message.obtain();
    	msg.what = HandlerMessages.UpgradeUserFailed.ordinal();
    	msg.arg2 = -1;
    	
        if (purchase == null)
        {
            ANLog.warn("Unable to upgrade user ... invalid parameters for processing " +
                        "service response.");
        }
        else
        {
            msg.arg1 = purchase.id;
            
			if ((serviceResp == null) ||
                (user == null) ||
                (user.isAnonymous))
            {
            	ANLog.warn("Unable to upgrade user ... invalid parameters for processing " +
                            "service response.");
            }
        	else
        	{
                boolean shouldUpdateUserInfo = false;
                // Example: 201 with a successful user refresh gives UpgradeUserSucceeded, but 201
                // with a failed refresh stays UpgradeUserFailed and run() retries.
                int statusCode = serviceResp.getStatusLine().getStatusCode();
                switch (statusCode)
                {
                    case HttpStatus.SC_OK :
                    case HttpStatus.SC_CREATED :    // Successfully created
                        shouldUpdateUserInfo = true;
                        break;

                    case HttpStatus.SC_BAD_REQUEST:
                        msg.what = HandlerMessages.UpgradeUserFailedBadRequest.ordinal();
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        msg.what = HandlerMessages.UpgradeUserFailedUnauthorized.ordinal();
                        break;

                    // 403 is reported as a rejected receipt, which run() does not retry.
                    case HttpStatus.SC_FORBIDDEN:
                        msg.what = HandlerMessages.UpgradeUserFailedBadReceipt.ordinal();
                        break;

                    // 503 is the one explicitly named status that run() retries.
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                        msg.what = HandlerMessages.UpgradeUserFailedServiceUnavailable.ordinal();
                        break;

                    // 304 is not handled separately; it counts as a failure and is retried
                    case HttpStatus.SC_NOT_MODIFIED:
                    default:
                        msg.what = HandlerMessages.UpgradeUserFailed.ordinal();
                        break;
                }

                if (shouldUpdateUserInfo)
                {
	    				ANError updateUserError = new ANError();
						boolean updateUserSuccess;
			    		// The local user is refreshed from the server only after a 200 or 201, and
			    		// the success of that refresh, not the status alone, decides
			    		// UpgradeUserSucceeded.
			    		updateUserSuccess = UpdateUserOp.updateUserFromRemote(user, null, updateUserError);
										
						if (updateUserSuccess)
						{
							msg.what = HandlerMessages.UpgradeUserSucceeded.ordinal();	  
						}			
    			}
            }
        }

        return msg;
    }

    /**
     * Posts a bare code with arg1 = purchase id and arg2 = -1, and does nothing without a handler.
     */
    private void postMessage(HandlerMessages msgWhat)
    {
        if (mHandler != null)
        {
            Message msg = Message.obtain(mHandler, msgWhat.ordinal(), mPurchaseId, -1);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the same message as postMessage(UpgradeUserSucceeded).
     */
    private void messageSuccess()
    {
        if (mHandler != null)
        {
            Message successMessage = Message.obtain(mHandler, HandlerMessages.UpgradeUserSucceeded.ordinal(), mPurchaseId, -1);
            mHandler.sendMessage(successMessage);
        }
    }

    /**
     * Expects exception messages made of a status code, a space, then text, and maps the code to a
     * HandlerMessages value; the posted obj is the full original message, not the stripped text.
     */
    private void messageFailure(Exception e)
    {
        if (mHandler != null)
        {
            // Determine exception thrown and send specific message back so that caller can react accordingly
            String message = e.getMessage();
            int statusCode = -1;
            try
            {
                // If the message has no space, indexOf returns -1 and substring throws; a null
                // message or a non-numeric prefix also throws. All of these are caught and leave
                // statusCode at -1. Example: a message of 403, a space and Forbidden gives 403 and
                // the text Forbidden.
                String statusCodeStr = message.substring(0, message.indexOf(" "));
                if (statusCodeStr != null)
                {
                    statusCode = Integer.parseInt(statusCodeStr);
                    message = message.substring(message.indexOf(" ") + 1);
                }
            }
            catch (Exception thisException)
            {
                ANLog.warn("Unable to parse status code from " + message);
            }

            // Now determine what message to send back
            HandlerMessages opMessage = HandlerMessages.UpgradeUserFailedServiceUnavailable;
            // Any status not listed, including -1 from a failed parse, keeps
            // UpgradeUserFailedServiceUnavailable unless the text starts with No Internet
            // connection, which gives plain UpgradeUserFailed.
            switch (statusCode)
            {
                case HttpStatus.SC_FORBIDDEN:
                    opMessage = HandlerMessages.UpgradeUserFailedBadReceipt;
                    break;

                case HttpStatus.SC_BAD_REQUEST:
                    opMessage = HandlerMessages.UpgradeUserFailedUnauthorized;
                    break;

                case HttpStatus.SC_UNAUTHORIZED:
                    opMessage = HandlerMessages.UpgradeUserFailedUnauthorized;
                    break;

                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    opMessage = HandlerMessages.UpgradeUserFailedServiceUnavailable;
                    break;

                    case HttpStatus.SC_NOT_MODIFIED:
                    default:
                        // Special cases
                        // UnknownHost should send ServiceUnavailable back
                        if ((message != null) &&
                                (message.startsWith("UnknownHostException")))
                        {
                            opMessage = HandlerMessages.UpgradeUserFailedServiceUnavailable;
                        }
                        // No Internet connection case
                        else if ((message != null) &&
                        		 (message.startsWith("No Internet connection")))
                        {
                            opMessage = HandlerMessages.UpgradeUserFailed;
                        }
                        // Every other case keeps the default message
                        break;
            }

            // Report back to user
            Message failureMessage = Message.obtain(mHandler, opMessage.ordinal(), e.getMessage());
            // arg1 carries the purchase id, and arg2 is left at its default.
            failureMessage.arg1 = mPurchaseId;
            mHandler.sendMessage(failureMessage);
        }
    }

    /**
     * Override getKey to combine the following: package & class name, and purchase id
     */
    @Override public String getOpKey()
    {
        // The seed depends only on the class and the purchase id, so every op for the same
        // purchase yields the same MD5 key; for purchase 42 the seed ends in .UpgradeUserOp.42.
        String seedString = getClass().getPackage().getName() + "." + getClass().getName() + "." + mPurchaseId;
        return SlideshowBackendUtil.md5(seedString);
    }

    /**
     * Override equals so that we do not add the same op twice
     */
    @Override public boolean equals(Object o)
    {
        // Two ops are equal only when they have the same class, neither is cancelled and their
        // purchase ids match, so a cancelled op equals nothing, not even itself.
        boolean result = false;
        if ((o != null) &&
            (o.getClass().equals(this.getClass())))
        {
            UpgradeUserOp oCasted = (UpgradeUserOp)o;
            if ((isCancelled() == false) &&
                (oCasted.isCancelled() == false) &&
                (safeEquals(mPurchaseId, oCasted.mPurchaseId)))
            {
                result = true;
            }
        }

        return result;
    }
}
