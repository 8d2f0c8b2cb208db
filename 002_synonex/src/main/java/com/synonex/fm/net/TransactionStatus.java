/*
 * Callback that receives a transaction's status text and error message.
 */
package com.synonex.fm.net;

public interface TransactionStatus {

    public void transactionStatus(String status, String errmsg);
}
