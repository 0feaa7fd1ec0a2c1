package bea.jolt.pool.servlet;

import bea.jolt.SecurityContext;
import bea.jolt.pool.ApplicationException;
import bea.jolt.pool.DataSet;
import bea.jolt.pool.Result;
import bea.jolt.pool.ServiceException;
import bea.jolt.pool.SessionPool;
import bea.jolt.pool.SessionPoolException;
import bea.jolt.pool.Transaction;
import bea.jolt.pool.TransactionException;
import bea.jolt.pool.UserInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * ServletSessionPool is a type of SessionPool meant for use in a servlet environment.
 * Its call() methods take an HttpServletRequest whose parameters are imported into a
 * ServletDataSet that is sent to the service.
 *
 * @see SessionPool
 * @see ServletSessionPoolManager
 * @see ServletResult
 * @see ServletDataSet
 */
public class ServletSessionPool extends SessionPool {

  /**
   * The parameters are passed unchanged to the superclass.
   */
  ServletSessionPool(String[] primaryAddresses, String[] failoverAddresses, int minSessions, int maxSessions,
      UserInfo userInfo, boolean keepAlive) {
    super(primaryAddresses, failoverAddresses, minSessions, maxSessions, userInfo, keepAlive);
  }

  /**
   * The parameters are passed unchanged to the superclass, including the SecurityContext.
   */
  ServletSessionPool(String poolName, String[] primaryAddresses, String[] failoverAddresses, int minSessions,
      int maxSessions, UserInfo userInfo, boolean keepAlive, boolean propSecCtxt, SecurityContext security) {
    super(poolName, primaryAddresses, failoverAddresses, minSessions, maxSessions, userInfo, keepAlive,
        propSecCtxt, security);
  }

  /**
   * Tells the superclass that this pool always uses exceptions.
   */
  protected boolean useException() {
    return true;
  }

  /**
   * Calls a service with the parameters of the given request and no transaction.
   * 
   * @param serviceName
   *          The name of the service to call.
   * @param req
   *          The HttpServletRequest whose parameters are imported into the ServletDataSet sent to the
   *          service; may be null.
   * @return {@link ServletResult}
   *         The result of the service call.
   */
  public ServletResult call(String serviceName, HttpServletRequest req) throws SessionPoolException,
      ApplicationException, ServiceException, TransactionException {
    // A null transaction means the call runs outside any transaction.
    return call(serviceName, req, null);
  }

  /**
   * Calls a service with the parameters of the given request within the given transaction.
   * 
   * @param serviceName
   *          The name of the service to call.
   * @param req
   *          The HttpServletRequest whose parameters are imported into the ServletDataSet sent to the
   *          service; may be null.
   * @param transaction
   *          The Transaction to use for the call; may be null.
   * @return {@link ServletResult}
   *         The result of the service call.
   */
  public ServletResult call(String serviceName, HttpServletRequest req, Transaction transaction)
      throws SessionPoolException, ApplicationException, ServiceException, TransactionException {
    // A new data set is built per call, so parameters from one request never carry into the next
    // call.
    ServletDataSet sendData = new ServletDataSet(30);
    // A null request sends an empty data set to the service.
    if (req != null)
      sendData.importRequest(req);
    // The pool type is set on every call, before delegating, so super.call always runs with the
    // servlet type.
    setSessionPoolType(SERVLET_SESSION_POOL);
    // The cast holds only while super.call returns a ServletResult; a result of any other Result
    // type throws ClassCastException here.
    return (ServletResult) super.call(serviceName, sendData, transaction);
  }

  /**
   * Returns a new ServletDataSet created from the given arguments.
   * 
   * @return {@link ServletDataSet} The new ServletDataSet.
   */
  protected DataSet newDataSet(int size, boolean expanded) {
    // This override makes data sets created for this pool ServletDataSet objects.
    return new ServletDataSet(size, expanded);
  }

  /**
   * Returns a new ServletResult created from the given argument.
   * 
   * @return {@link ServletResult} 
   *          The new ServletResult.
   */
  protected Result newResult(int size) {
    return new ServletResult(size);
  }

}
