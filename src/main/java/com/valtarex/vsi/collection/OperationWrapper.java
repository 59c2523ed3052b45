/*
 * Holds a QueryObject together with the operation type to run on it. The constructor passes both
 * through the setters, and clean() releases the query while keeping the operation.
 */
package com.valtarex.vsi.collection;

import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.externals.VSIConstantsInterface;

public class OperationWrapper
{
   private VSIConstantsInterface.VsiOperationType                operation;
   private QueryObject                                           queryObject;

   public OperationWrapper(QueryObject qo,
         VSIConstantsInterface.VsiOperationType operation)
   {
      setQueryObject(qo);
      setOperation(operation);
   }

   public QueryObject getQueryObject()
   {
      return queryObject;
   }

   public VSIConstantsInterface.VsiOperationType getOperation()
   {
      return this.operation;
   }

   public void setQueryObject(QueryObject qo)
   {
      this.queryObject = qo;
   }

   public void setOperation(VSIConstantsInterface.VsiOperationType operation)
   {
      this.operation = operation;
   }

   /**
    * Only the query reference is cleared. getOperation still returns its value afterwards.
    */
   public void clean()
   {
      this.queryObject = null;
   }
}
