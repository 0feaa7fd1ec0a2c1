package bea.jolt.pool;

import bea.jolt.JoltException;
import bea.jolt.JoltSession;
import bea.jolt.JoltTransaction;

/**
* Jolt Transaction Context Class.
* In Jolt, an application can control the beginning of a transaction,
* service calls and transaction termination.  Since a session pool
* manages multiple Jolt sessions, controlling transactions is
* done as follows:
*
* - starting a transaction directly on a session pool (associating with a session)
*
* - carrying transactional information when using a service call
*
* - finishing a transaction with committing or rolling back
*
* Once a transaction gets started, a Transaction object is created
* for that transaction.  Errors from commit or rollback are either
* thrown as a TransactionException or returned as an error number.
* 
* <P><code>Transaction</code> owns a bea.jolt.JoltTransaction object
* used for managing the actual operation performed on a session.</P>
*/

public class Transaction {
    JoltTransaction context;
    private boolean t_exception;

    Transaction(int timeoutSeconds, JoltSession session, boolean exception) 
	throws bea.jolt.TransactionException
    {
       this (timeoutSeconds, session, exception,null,null);
    } 

    Transaction(int timeoutSeconds, JoltSession session, boolean exception,String userName,String realmName) 
	throws bea.jolt.TransactionException
    {
	t_exception = exception;    
	context = new JoltTransaction(timeoutSeconds, session,userName,realmName);
    }

    JoltSession getSession()
    {
        // Null once commit or rollback has run.
        if (context == null)
	    return null;
        return context.getSession();
    }

    public int commit() throws TransactionException {
        // Returns 0 on success, and 9 when there is no transaction or it was already finished.
        int errno = 9;// no transaction

	try {
	    if (context == null)
		return 9;
	    context.commit();
	    context = null;
            errno = 0;
	}
	catch  (JoltException e) {
	    // rollback runs before finally clears context, so it still sees the transaction.
	    errno = e.getErrno();
	    // every error except 1 rolls the transaction back
	    if (errno != 1)
		    rollback();
	    if (t_exception) 
		    throw new TransactionException(errno, e.getMessage(), e);
	}
	finally {
	    // context is cleared on every path, so a Transaction finishes once. Any later commit or
	    // rollback returns 9.
	    context = null;
	}
	return errno;
    }


    public int rollback() throws TransactionException {
    	int errno = 9;// no transaction

	try {
	    if (context == null)
		return 9;
	    context.rollback();
     	    errno = 0;
	}
	catch  (JoltException e) {
	    errno = e.getErrno();
	    if (t_exception) 
		throw new TransactionException(errno, e.getMessage(), e);
	}
	finally {
	    context = null;
			
	}
	return errno;
    }

}
