package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

/**
 * Represents and processes a DCOM request from a client.
 */
final class RequestHandler
        implements Executable {

    /**
     * Use thread context of IPID for dispatch.
     */
    private static boolean useProxyContext = Settings.useProxyContext();

    /**
     * The opnum.
     */
    private int opNum;

    /**
     * The call ID.
     */
    private long callId;

    /**
     * The presentation context id.
     */
    private int contextId;

    /**
     * The IPID.
     */
    private Uuid ipid;

    /**
     * The activity id.
     */
    private Uuid activityId;

    /**
     * The authentication length.
     */
    private int authLength;

    /**
     * The connection handler used to send fragments.
     */
    private ConnectionHandler2 responder;

    /**
     * The export table.
     */
    private ExportTable exports;

    /**
     * CallerCredentials
     */
    CallerCredentials credentials;

    /**
     * The input stream.
     */
    private PacketReader input;

    /**
     * The output stream.
     */
    private PacketWriter output;

    /**
     * Initializing constructor.
     *
     * @param input         Input stream.
     * @param output        Output stream.
     * @param opNum         The opnum.
     * @param callId        The call ID.
     * @param contextId     The presentation context id.
     * @param ipid          The IPID on which the call was made.
     * @param activityId    The activity ID to tie to the thread dispatching this call.
     * @param authLength    The authentication length.
     * @param responder     Connection handler to use to send fragments.
     * @param exports       The export table for entries we offer.
     * @param credentials   Caller credentials
     */
    RequestHandler(ExportTable exports, ConnectionHandler2 responder,
                   PacketReader input, PacketWriter output, int opNum,
                   long callId, int contextId, Uuid ipid, Uuid activityId,
                   int authLength, CallerCredentials credentials) {

        this.responder = responder;
        this.exports = exports;
        this.input = input;
        this.output = output;
        this.opNum = opNum;
        this.callId = callId;
        this.contextId = contextId;
        this.ipid = ipid;
        this.activityId = activityId;
        this.authLength = authLength;
        this.credentials = credentials;
    }

    /**
     * Default constructor.
     */
    private RequestHandler() {
    }

    /**
     * Handle an incoming DCOM request.
     */
    public void execute() {
        process();
    }

    /**
     * Do the actual processing on this instance.
     */
    private void process() {

        try {
            // start the reply PDU
            output.setAlignmentEnabled(true);

            // exception raised by the dispatched call, if any
            AutomationException exception = null;

            // look up the entry
            if (ipid == null) {
                Log.log(1, Messages.RECEIVED_A_REQUEST_WITH_NO_IPID);
                throw new RpcStatusException(2147549459L);
            }

            // link the activity id to this thread id
            CausalityTracker.bindUuid(activityId);
            Log.log(3, decode("") + ipid + decode("") + opNum);
            ComProxyHandle entry;

            // just handle IRemoteUnknown cases inline
            if (ipid.equals(ExportTable.getMachineId())) {
                switch (opNum) {
                    case 3:
                        exports.handleRemQueryInterface(input, output);
                        break;
                    case 4:
                        exports.handleRemAddRef(input, output);
                        break;
                    case 5:
                        exports.handleRemRelease(input, output);
                        break;
                    default:
                        Log.log(1, Messages.translate(Messages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, Integer.toString(opNum)));
                        throw new RpcStatusException(1745L);
                }
            } else {
                // otherwise look up the exported object
                entry = ExportTable.lookupIpid(ipid);
                if (entry == null) {
                    Log.log(1, Messages.translate(Messages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, ipid, Integer.toString(opNum)));
                    Log.log(1, Messages.translate(Messages.OBJECT_EXPORTER_IPID_IS, ExportTable.getMachineId()));
                    throw new RpcStatusException(2147549459L);
                }

                // call the method, and save the exception to use
                // later when sending the error response
                exception = entry.dispatchToIpid(input, output, ipid, opNum);
            }

            // get the authContextId
            long authContextId = 0;
            if (authLength != 0) {
                authContextId = readAuthInfo(input);
            }

            // start a fresh PDU for the reply header
            byte[] content = output.toByteArray2();
            output = output.copyStream();
            output.setAlignmentEnabled(true);
            ConnectionHandler2.writeErrorResponse(output, exception);

            // write the contents
            output.writeBytes(content, 0, content.length, null);
            responder.sendFragmented(output, callId, contextId, authContextId);

        } catch (RpcStatusException rse) {
            // send a fault status in reply
            responder.sendReply(rse, callId, contextId);
        } catch (IOException ioe) {
            Log.log(1, Messages.translate(Messages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, ioe));
        } finally {

            // at this point the dispatch relationship is broken
            CausalityTracker.clearCurrentUuid();
        }
    }

    /**
     * Read authentication info from the end of the input packet
     *
     * @return The context ID
     */
    long readAuthInfo(PacketReader in)
            throws IOException {

        in.readPrefix(decode(""));

        // tail
        int headerLength = 24;
        int paddingLength = in.bytesAvailable() - headerLength;
        if (paddingLength < 0) {
            Log.warning(Messages.NOT_ENOUGH_DATA_IN_PDU);
            throw new IOException();
        }
        byte[] junk = new byte[paddingLength];
        in.readBytes(junk, decode(""));
        int authType = in.readUnsignedByte(decode(""), decode(""));
        if (authType != 10) {
            Log.warning(Messages.translate(Messages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, authType));
        }

        // authentication level
        in.readUnsignedByte(decode(""), decode(""));

        // paddingLength
        in.readUnsignedByte(decode(""), decode(""));

        // reserved
        in.readUnsignedByte(decode(""), decode(""));

        // Context ID
        long authContextId = in.readUnsignedInt(decode(""), decode(""));

        // verifier
        byte[] buffer = new byte[16];
        in.readBytes(buffer, decode(""));
        in.checkEnd();
        return authContextId;
    }

    /**
     * Dispatch the request to the execution service.
     *
     * @param request The request to dispatch.
     */
    static void dispatch(RequestHandler request) {

        // context keyed on IPID of target if there is one
        Object threadContext = null;
        if (useProxyContext) {
            ObjectProxy proxy = ExportTable.lookupIpid(request.ipid);
            if (proxy == null) {
                threadContext = request.activityId;
            } else {
                threadContext = proxy.getThreadContext();
            }
        } else {
            threadContext = request.activityId;
        }

        Log.debug(decode("") + threadContext);

        // give the call to the dispatch service
        boolean dispatched = Dispatch.getExecutor().executeOnce(request, threadContext, request.credentials);
        if (!dispatched) {

            // reject the call if it was not dispatched
            try {
                request.responder.sendReply(new RpcStatusException(2147549185L),
                        request.callId, request.contextId);
            } catch (Throwable t) {
                Log.warning(Messages.translate(Messages.EXCEPTION_REJECTING_CALL, t));
            }
        }
    }

    // obfuscation helper: decode a string
    private static String decode(String inp) {
        char[] bits = inp.toCharArray();
        for (int i = 0, l = bits.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    bits[i] ^= 18;
                    break;
                case 1:
                    bits[i] ^= 127;
                    break;
                case 2:
                    bits[i] ^= 22;
                    break;
                case 3:
                    bits[i] ^= 47;
                    break;
                default:
                    bits[i] ^= 115;
                    break;
            }
        }
        return new String(bits);
    }
}
