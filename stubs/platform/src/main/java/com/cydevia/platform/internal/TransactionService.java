/*
 * Stand-in of the Cydevia platform: transactions. Changes are applied at once, so
 * a transaction only marks its thread; after a transaction ends without failure the commit
 * listeners run (the tracker writes its files then).
 */
package com.cydevia.platform.internal;

import com.cydevia.platform.ITransactionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionService implements ITransactionService {

    private static final List<Runnable> COMMIT_LISTENERS = new CopyOnWriteArrayList<Runnable>();

    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    public static void addCommitListener(Runnable listener) {
        COMMIT_LISTENERS.add(listener);
    }

    @Override
    public boolean txExists() {
        return ACTIVE.get();
    }

    @Override
    public void beginTx() {
        ACTIVE.set(true);
    }

    @Override
    public void endTx(boolean failed) {
        ACTIVE.set(false);
        if (!failed) {
            for (Runnable listener : COMMIT_LISTENERS) {
                listener.run();
            }
        }
    }

    @Override
    public void rollbackTx() {
        ACTIVE.set(false);
    }
}
