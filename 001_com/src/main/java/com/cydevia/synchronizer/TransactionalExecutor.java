/*
 * Runs an action inside a transaction, optionally as a given user. The vault-key overload logs in
 * and delegates to the Subject overload, which runs the plain transactional overload under
 * doAsUser.
 */
package com.cydevia.synchronizer;

import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.security.ISecurityService;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.inject.Inject;
import javax.security.auth.Subject;

public class TransactionalExecutor {
	private ISecurityService securityService;
	private ITransactionService transactionService;
	
	@Inject
	public TransactionalExecutor(ISecurityService securityService, ITransactionService transactionService) {
		this.securityService = securityService;
		this.transactionService = transactionService;
	}

	public <T> T doInTransaction(Subject subject, PrivilegedAction<T> action) throws Exception {
		return securityService.doAsUser(subject, new PrivilegedExceptionAction<T>() {
			@Override
			public T run() throws Exception {
				return doInTransaction(action);
			}});
	}

	public <T> T doInTransaction(String accountVaultKey, PrivilegedAction<T> action) throws Exception {
		Subject subject = securityService.loginUserFromVault(accountVaultKey, TransactionalExecutor.class.getCanonicalName());
		return doInTransaction(subject, action);
	}

	public <T> T doInTransaction(PrivilegedAction<T> action) throws Exception {
		boolean fail = true;
		// Joins an existing transaction instead of opening a nested one: only a transaction begun
		// here is ended here, leaving the outer owner to close its own.
		boolean txExists = transactionService.txExists();
		if (!txExists) {
			transactionService.beginTx();
		}
		try {
			T result = action.run();
			// Set only after run returns, so any exception from the action reaches endTx with fail
			// still true.
			fail = false;
			return result; 
		} finally{ 
			//close tx
			if (!txExists) {
				transactionService.endTx(fail);
			}
		}
	}
}
