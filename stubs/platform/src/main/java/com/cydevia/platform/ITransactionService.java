/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform;

public interface ITransactionService {
    boolean txExists();
    void beginTx();
    void endTx(boolean failed);
    void rollbackTx();
}
