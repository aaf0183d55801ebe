package com.cyritix.dpl;

/**
 * 
 * This interface is used by DPLibrary to communicate with the calling library. 
 */
public interface DPListener {
	
	/**
	 * Called when DPLibrary has successfully retrieved available products list.
	 *
	 * Once you get the product list, user can start in-game purchases.
	 * 
	 * @param products List of in-game purchase products in a JSON string.
	 */
	abstract public void onProductsComplete(String products);
	
	/**
	 * Called when there's a failure in retrieving available products.
	 *
	 * This will be called immediately if the calling library, DPLibrary, is not initialized properly.
	 * 
	 * @param errorMessage Error message.
	 */
	abstract public void onProductsFail(String errorMessage);
	
	/**
	 * Called when DPLibrary has successfully finished purchase of an item in the list.
     *
     * @param receipt Purchase receipt in a JSON string holding the purchase data, its signature
     * and the product.
     */
	abstract public void onPurchaseComplete(String receipt);
	
	/**
	 * Called when user has canceled a purchase flow.
	 * 
	 * @param errorMessage Error message
	 */
	abstract public void onPurchaseCancel(String errorMessage);
	
	/**
	 * Called when there's a failure in purchasing an item in the in-game purchase flow.
	 * 
	 * This will be called immediately if the calling library, DPLibrary, is not initialized properly 
	 * or the products were not requested first.
	 * 
	 * @param errorMessage Error message
	 */
	abstract public void onPurchaseFail(String errorMessage);
	
	/**
	 * Called when DPLibrary has successfully signed in and identified a user. 
	 * 
	 * @param signInInfo JSON string with the access token, user id and account name.
     */
	abstract public void onSignInComplete(String signInInfo);

	/**
	 * Called when there's a failure in sign in and identify a user.
	 * 
	 * @param errorMessage Error message
     * @param cancelled If user cancelled or failue.
	 */
    abstract public void onSignInFail(String errorMessage, boolean cancelled);

    /**
     * Called when DPLibrary has successfully retrieved GCM push notification registration id
     */
    abstract public void onGcmRegister(String regId);
}
