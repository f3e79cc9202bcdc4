package com.selsario.vcp.model;

import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.util.StringUtils;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * A VcpOperation contains the VC-related data of the current operation:
 * the VimPort and service content used for it, an operation context id,
 * and some debugging information about where it was created.
 */

public class VcpOperation {
    /**
     * 120000 ms is two minutes.
     */
    public static final long ALLOC_TIMEOUT_MS = 120000;
    public static final int MAX_VIMPORT_CACHE = 10; // allow no more than 10 ports VimPorts in cache
    public static final int INITIAL_VIMPORT_CACHE_SIZE = 5; // initial number of VimPorts in cache

    private VimPortType _vimPort = null;
    private ServiceContent _serviceContent = null;
    private long _startTime = 0;
    private String _opCtxId = "";

    // Static counter of operations; the id of the operation running
    // on the current thread is kept in a ThreadLocal
    private static AtomicLong nextOperationCount = new AtomicLong(0);
    /**
     * Runs only when a thread reads its id without having one, after endOperation too, so that
     * read draws a fresh number from the shared counter.
     */
    private static final ThreadLocal<Long> _operationCount = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            Long ret = nextOperationCount.getAndIncrement();
            if (isDebugEnabled()) {
                System.out.printf(" OPCTX: initialValue(VcpOperaiton) ret:%d post:%d \n", ret, nextOperationCount.longValue());
            }
            return ret;
        }
    };

    // Debugging info
    private long _dbg_threadId = -1;
    private String _dbg_threadName = "";
    private Object _dbg_objRef = null;


    /**
     * Always false, so every check that also asks the logger reduces to logger.isDebugEnabled().
     */
    static public boolean isDebugEnabled(){
        // Forces operation context logging; off by default
        return false;
    }

    /**
     * Create VCP operation for the requested item
     */
    public VcpOperation(VimPortType vimPort, ServiceContent serviceContent, Object objRef, String uid){
        _startTime = System.currentTimeMillis();
        // The id takes the current thread's transaction id, so build the operation on the thread
        // that called startOperation; a bad uid throws here.
        _opCtxId = makeOpContextId(uid);
        this._vimPort = vimPort;
        this._serviceContent = serviceContent;

        // debugging data initialization
        this._dbg_threadId = Thread.currentThread().getId();
        this._dbg_threadName = Thread.currentThread().getName();
        if(null != objRef){
            _dbg_objRef = objRef;
        }
    }

    
    /**
     * With false, only the id is checked; a constructed object always passes, since "%d_%s" is
     * never empty. With true, the port, service content and start time must be set too.
     */
    public boolean isValid(boolean fullCheck){
        boolean valid = !StringUtils.isNullOrEmpty(getOpContextId());
        if(fullCheck){
            valid = valid && ( null!=_vimPort && null!=_serviceContent && 0!=_startTime );
        } 
        return valid;
    }

    public VimPortType getVimPort(){
        return _vimPort;
    }

    public ServiceContent getServiceContent(){
        return _serviceContent;
    }

    /**
     * Return the id of an operation context, built from the current transaction id
     * and the last field of the given object uid.
     * Throws VCPException if the uid does not have exactly five ':'-separated fields.
     */
    public static String makeOpContextId(String uid){
        // create identifier based on the transaction id tracked in our plugin
        // and then attach the machine id of the object it operates upon.
        String[] idItems = uid.split(":");
        if(null !=idItems && idItems.length == 5){
            // use transaction id and machine id of object as operation context id
            return String.format("%d_%s", getTransactionId(), idItems[4]);
        } else {
            throw new VCPException("Invalid object uid passed for make operation context", PluginExceptionCode.INVALID_ARGUMENT);
        }
    }

    public String getOpContextId(){
        return _opCtxId;
    }

    /**
     * This needs to be explicitly started
     */
    public static void startOperation()
    {
        // Always takes a new number, even if this thread already had one; the atomic counter keeps
        // ids unique across threads.
        Long ret = nextOperationCount.getAndIncrement();
        _operationCount.set(ret);
        if(isDebugEnabled()){
            System.out.printf(" OPCTX: startOperation(VcpOperaiton) set ret:%d post:%d \n", ret, nextOperationCount.longValue());
        }
    }

    public static void endOperation()
    {
        // Clears this thread's id so a pooled thread does not carry it into its next task; the
        // next read assigns a new number.
        _operationCount.remove();
    }

    public static long getTransactionId(){
        return _operationCount.get().longValue();
    }

    /**
     * Print all of the important data contained within operation context class
     */
    public void logOp(Log logger, String caller)
    {
        // Messages go out at info level but only when debug is enabled; any exception is caught so
        // logging never breaks the operation.
        try {
            if(logger.isDebugEnabled() || isDebugEnabled() ){
                logger.info(String.format("  OPCTX, VcpOpContext (%s)", caller));
                logger.info(String.format("   OPCTX,  start:%d",_startTime));
                logger.info(String.format("   OPCTX,  valid:%b", isValid(false)));
                logger.info(String.format("   OPCTX,  valid(total):%b", isValid(true)));
                logger.info(String.format("   OPCTX,  threadId:%d", Thread.currentThread().getId()));
                logger.info(String.format("   OPCTX,  threadName:%s", Thread.currentThread().getName()));
                logger.info(String.format("   OPCTX,  opctx.opId:   %s", _opCtxId));
                // If this thread has no id, this read assigns one and advances the shared counter.
                logger.info(String.format("   OPCTX,  TransactionOperationId:  %d", getTransactionId()));
                // 0 means no port is set.
                logger.info(String.format("   OPCTX,  vimPort.hash:   %d", (null != _vimPort ? _vimPort.hashCode() : 0 )));

                if(null != _dbg_objRef){
                    logger.info(String.format("   OPCTX,  dbg_objRef: %s", _dbg_objRef.toString()));
                }
                logger.info(String.format("   OPCTX,  dbg_threadId:    %d", _dbg_threadId));
                logger.info(String.format("   OPCTX,  dbg_threadName:  %s", _dbg_threadName));
                // Time since this context was constructed, not since the current request began.
                logger.info(String.format("   OPCTX,  dbg_opTimeElapsed(%s): %d", caller, (System.currentTimeMillis() - _startTime)));
            }
        } catch (Exception ex) {
            logger.error("OPCTX, Failed to log allocate-free operation context", ex);
        }
    }

    /**
     * Log the end of an allocate/free event: time taken, the given operation context,
     * sizes of the free and allocated vimport queues, and all operation contexts in the map.
     */
    public static void logAllocFreeEnd(Log logger, String caller, ConcurrentHashMap<String, VcpOperation> opCtxMap, ArrayBlockingQueue<VimPortType> vimPortFreeQueue,
            ArrayBlockingQueue<VimPortType> vimPortAllocatedQueue, String allocOrFree, long startOfAllocOrFree, VcpOperation opCtx)
    {
        // Catches Throwable, so even errors raised while logging never reach the caller.
        try {
            if(logger.isDebugEnabled() || isDebugEnabled() ){
                String request = "[" + allocOrFree +"-"+caller+"]";
                logger.info(String.format(" OPCTX, OpContext(END):%s, time to process: %dms", request, (System.currentTimeMillis() - startOfAllocOrFree)));

                if(null!=opCtx){
                    // Log operation context associated with current operation
                    opCtx.logOp(logger, request);
                }

                logger.info(String.format(" OPCTX, %s, vimPortFrees.size:  %d", request, vimPortFreeQueue.size()));
                logger.info(String.format(" OPCTX, %s, vimPortAllocs.size:  %d", request, vimPortAllocatedQueue.size()));
                logger.info(String.format(" OPCTX, %s, operationMap.size:  %d", request, opCtxMap.size()));
                
                int opCtxIdx = 0;
                // Iterating a ConcurrentHashMap never throws ConcurrentModificationException, but
                // entries added or removed meanwhile may or may not appear.
                for (Map.Entry<String, VcpOperation> ope : opCtxMap.entrySet()) {
                    String opId = ope.getKey();
                    VcpOperation op = ope.getValue();
                    logger.info(String.format(" OPCTX, opCtx[%d].key:%s-inmap---",opCtxIdx++, opId));
                    op.logOp(logger, request);
                }
                logger.info(String.format("OPCTX, %s operation, END-----------------------------------END", request));
            }
        } catch (Throwable th) {
            logger.error("OPCTX, Failed to log allocate-free operation context", th);
        }
    }

    /**
     * Log the start of an allocate/free event: sizes of the free and allocated vimport queues,
     * size of the operation context map, and the given operation context.
     */
    public static void logAllocFreeStart(Log logger, String caller, ConcurrentHashMap<String, VcpOperation> opCtxMap, ArrayBlockingQueue<VimPortType> vimPortFreeQueue,
            ArrayBlockingQueue<VimPortType> vimPortAllocatedQueue, String allocOrFree, VcpOperation opCtx)
    {
        try {
            // Same gate as logAllocFreeEnd; the two together bracket one allocate or free request
            // under the same "[allocOrFree-caller]" tag.
            if(logger.isDebugEnabled() || isDebugEnabled() ){
                String request = "[" + allocOrFree +"-"+caller+"]";
                logger.info(String.format("OPCTX, %s, operation, START-----------------------------------START", request));
                logger.info(String.format(" OPCTX, %s, vimPortFrees.size:  %d", request, vimPortFreeQueue.size()));
                logger.info(String.format(" OPCTX, %s, vimPortAllocs.size: %d", request, vimPortAllocatedQueue.size()));
                logger.info(String.format(" OPCTX, %s, opCtxMap.size:%d", request, opCtxMap.size()));
                
                if(null!=opCtx){
                    // Log operation context associated with current operation
                    opCtx.logOp(logger, request);
                }
            }
        } catch (Throwable th) {
            logger.error("OPCTX, Failed to log allocate-free operation context", th);
        }
    }

    /**
     * basic logging related to vimRequest provisioning
     */
    public static void logVimPortAlloc(Log logger, String caller,
            ArrayBlockingQueue<VimPortType> vimPortFreeQueue, ArrayBlockingQueue<VimPortType> vimPortAllocatedQueue,
            long startOfAllocOrFree, VimPortType vimPort)
    {
        try {
            if(logger.isDebugEnabled() || isDebugEnabled() ){
                logger.info(String.format(" OPCTX, %s vimProvision-time:%dms vimPortAllocs.size:%d vimPortFrees.size:%d hash:%d",
                        caller,  (System.currentTimeMillis() - startOfAllocOrFree), vimPortAllocatedQueue.size(), vimPortFreeQueue.size(),  (null!=vimPort ? vimPort.hashCode() : 0)));
            }
        } catch (Throwable th) {
            logger.error("OPCTX, Failed to log allocate-free vimport", th);
        }
    }
}
