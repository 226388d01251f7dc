package com.google.util;

/**
 * The outcome of an in-app billing operation: a response code, 0 for success, and a message.
 */
public class IabResult 
{
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) 
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() 
    { 
    	return mResponse; 
    }

    public String getMessage() 
    { 
    	return mMessage; 
    }

    /**
     * Only 0 is success. The helper's negative codes and every other service code count as
     * failures.
     */
    public boolean isSuccess() 
    { 
    	return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; 
    }

    public boolean isFailure() 
    { 
    	return !isSuccess(); 
    }

    public String toString() 
    { 
    	return "IabResult: " + mMessage + " (response: " + mResponse + ")"; 
    }
}
